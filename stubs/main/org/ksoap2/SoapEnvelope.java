// Replacement for ksoap2's SoapEnvelope (ksoap2 is not served by the registries here): a SOAP 1.1
// envelope that writes its body object and reads the response body back.
package org.ksoap2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {
  public static final int VER11 = 110;
  public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

  public Object bodyOut;
  public Object bodyIn;

  public SoapEnvelope(int version) {
  }

  public void setOutputSoapObject(Object soapObject) {
    bodyOut = soapObject;
  }

  /** The request document, with the body object written by {@link #writeBody}. */
  public String toXml() {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
        + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"" + ENV + "\"><soap:Body>"
        + writeBody() + "</soap:Body></soap:Envelope>";
  }

  protected String writeBody() {
    return String.valueOf(bodyOut);
  }

  /** Reads a response document: the body's first element, or an IOException for a fault. */
  public void parse(byte[] xml) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
      Element body = firstElement(root.getElementsByTagNameNS(ENV, "Body").item(0));
      if (body == null) throw new IOException("SOAP response without a body");
      if ("Fault".equals(body.getLocalName())) {
        throw new IOException("SOAP fault: " + body.getTextContent().trim());
      }
      bodyIn = body;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Unreadable SOAP response: " + new String(xml, StandardCharsets.UTF_8), e);
    }
  }

  public static Element firstElement(Node parent) {
    if (parent == null) return null;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) return (Element) n;
    }
    return null;
  }
}
