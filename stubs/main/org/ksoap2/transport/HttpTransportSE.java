// Replacement for ksoap2's HttpTransportSE (ksoap2 is not served here): posts the envelope as
// text/xml with the SOAPAction header over HttpURLConnection and parses the answer into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
  private final String url;

  public HttpTransportSE(String url) {
    this.url = url;
  }

  /**
   * Declares only IOException, so an answer that cannot be read reaches the caller as an
   * IOException from parse; ksoap2's call also declares XmlPullParserException for that case.
   */
  public void call(String soapAction, SoapEnvelope envelope) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      byte[] body = in == null ? new byte[0] : in.readAllBytes();
      if (status >= 400 && body.length == 0) throw new IOException("HTTP " + status);
      envelope.parse(body);
    } finally {
      connection.disconnect();
    }
  }
}
