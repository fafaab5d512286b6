// Replacement for ksoap2's SoapSerializationEnvelope (ksoap2 is not served here).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
  public boolean dotNet;

  public SoapSerializationEnvelope(int version) {
    super(version);
  }

  /** The first result value of the response body: the first child of the method's response element. */
  public Object getResponse() {
    Element response = (Element) bodyIn;
    Element result = response == null ? null : firstElement(response);
    return result == null ? null : new SoapPrimitive(result.getTextContent());
  }
}
