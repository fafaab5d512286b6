/*
 * Uploads a JSON settings string to a SOAP web service. sendConfigure wraps the string as the
 * sJSON parameter of an UploadSettings SOAP 1.1 request with .NET-style encoding, posts it to the
 * URL the caller gives and returns the reply as text.
 */
package com.zenvavan.scantoweb.data;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
    private final static String NAMESPACE = "https://vendor.example/scantoweb/";
    private static final String SOAP_ACTION = "https://vendor.example/scantoweb/";

    private static String TAG = "STW_WEBSERVICE";

    /**
     * When true, each call logs the target URL under TAG.
     */
    public static boolean bDisplayLog = false;

    public static String sendConfigure(String sJSON, String URL) {

        SoapObject Request = new SoapObject(NAMESPACE, "UploadSettings");

        if(bDisplayLog)
            Log.i(TAG, "---- sendConfigure " + URL);

        PropertyInfo sJSONx = new PropertyInfo();
        sJSONx.setName("sJSON");
        sJSONx.setValue(sJSON);
        sJSONx.setType(String.class);

        Request.addProperty(sJSONx);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        sse.dotNet = true;
        sse.setOutputSoapObject(Request);
        HttpTransportSE ht = new HttpTransportSE(URL);
        String response ="";

        if(bDisplayLog)
            Log.i(TAG, "WebService.UploadSettings " + URL);

        try {
            // The call blocks until the server replies, so this method must not run on the Android
            // main thread. Any failure here, including a reply that is not a primitive, is caught
            // below and returned as the fixed text "Error occured", so callers detect errors by
            // comparing against that string.
            ht.call(SOAP_ACTION + "UploadSettings", sse);
            SoapPrimitive resultstring = (SoapPrimitive) sse.getResponse();
            response= resultstring.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            response = "Error occured";
        }

        return response;
    }

}
