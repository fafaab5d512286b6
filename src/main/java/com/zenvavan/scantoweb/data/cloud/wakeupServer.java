/*
 * Checks that the configuration server answers by requesting a fixed URL and testing whether the
 * reply starts with a JSON object. wakeupTheServer runs one request on a new single-thread
 * executor and reports through downloadResultHandler: onSuccess(1) when the first response line
 * parses as a JSON object, and onSuccess(0) after an empty reply or a caught error.
 * wakeupTheServer itself never calls onFailure. The repeat constructor fires that request the
 * given number of times, 100 ms apart, and only logs each outcome. Both constructors set the
 * static context and log flag, which every instance shares.
 */
package com.zenvavan.scantoweb.data.cloud;

import android.content.Context;
import android.util.Log;

import com.zenvavan.scantoweb.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class wakeupServer {
    public static boolean bDisplayLog;

    /**
     * Every request goes to this one URL; the reply's first line must be a complete JSON object
     * for the server to count as awake.
     */
    String knowngoodurl = "https://config-server.example/scantoweb/v5/stwgetconfiguration.ashx?configureid=00000000-0000-0000-0000-000000000000";
    private String logtag = "STW-wakeupserver";
    public static Context context;
    public wakeupServer (Context context) {
        this.context = context;
        bDisplayLog = this.context.getResources().getBoolean(R.bool.displaylog);
    }
    /**
     * A repeat of 0 or less sends nothing; otherwise the calling thread blocks about 100 ms per
     * request (5 requests take about 500 ms), while the requests run in parallel, so their log
     * lines can interleave and arrive after the constructor returns.
     */
    public wakeupServer (Context context, int repeat) throws InterruptedException {
        this.context = context;
        bDisplayLog = this.context.getResources().getBoolean(R.bool.displaylog);
        if (bDisplayLog) Log.i(logtag, "---- wakeupServer repeat="+repeat );
        for(int i=0; i<repeat; i++) {
            if (bDisplayLog) Log.i(logtag, "---- wakeupServer "+i+"/"+repeat);
            wakeupTheServer(new downloadResultHandler() {
                @Override
                public void onSuccess(int totalDownloaded) {
                    // Any count other than 1 is logged as a failed connection.
                    String sRet = "*** SERVER CONNECTION FAILED ***";
                    if (totalDownloaded==1) sRet="SERVER IS AWAKE";
                    if (bDisplayLog) Log.i(logtag, "---- wakeupServer onSuccess:"+sRet);
                }
                @Override
                public void onFailure(Exception e) {
                    if (bDisplayLog) Log.i(logtag, "---- wakeupServer onFailure:"+e.getMessage());
                }
            });
            Thread.sleep( 100 );
        }
    }
    /**
     * Callbacks run on the executor's worker thread, not on the thread that called
     * wakeupTheServer.
     */
    public interface downloadResultHandler {
        void onSuccess(int totalDownloaded);
        void onFailure(Exception e);
    }
    public void wakeupTheServer(final downloadResultHandler doWhenFinished) {
        // A new executor per call, so overlapping calls each get their own thread rather than
        // queuing behind each other.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(knowngoodurl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // HttpURLConnection throws an IOException here for an error status, which ends
                    // in onSuccess(0).
                    InputStream stream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream));
                    String line = "";
                    // only the first line is checked for a valid JSON response
                    if ((line = reader.readLine()) != null) {
                        // The parsed object is discarded; the constructor only serves to throw
                        // JSONException when the line is not a JSON object.
                        new JSONObject(line);
                        doWhenFinished.onSuccess(1);
                        // Returning here skips the onSuccess(0) below; the finally block still
                        // disconnects and closes the reader first.
                        return;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(JSONException je) {
                    je.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after a caught exception or when the response has no first line.
                doWhenFinished.onSuccess(0);
            }
        });
        executor.shutdown(); // the queued request still runs; the thread ends after it
    }

}
