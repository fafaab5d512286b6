// Stand-in for the vendor's web server (host side, for the tests and by hand): a small HTTP server
// on this machine that keeps Scan to Configure settings in memory and refuses every redemption code.
//   POST scantoweb/v5/webservice.asmx          SOAP UploadSettings(sJSON): stores it under scantoweb[0].id
//   GET  scantoweb/v5/stwgetconfiguration.ashx ?configureid=ID: one line of JSON, or NOT FOUND
//   GET  barcode/scantoconfigure_stw.aspx      ?configureid=ID: a page showing STW::|ID|title
//   GET  scantoweb/v5/validateredemptioncode.ashx: a licence check, always refused
package com.zenvavan.scantoweb.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorServer {
  public static final int PORT = 8765;
  private static final String NAMESPACE = "https://vendor.example/scantoweb/";

  private final HttpServer server;
  /** Each configuration as its top-level object: id, title, javascript (CryptHEX form), values. */
  private final Map<String, JSONObject> configurations = new ConcurrentHashMap<>();

  public VendorServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/scantoweb/v5/webservice.asmx", this::upload);
    server.createContext("/scantoweb/v5/stwgetconfiguration.ashx", this::download);
    server.createContext("/barcode/scantoconfigure_stw.aspx", this::barcodePage);
    server.createContext("/scantoweb/v5/validateredemptioncode.ashx", ex -> answer(ex, 200, "text/plain", "INVALID"));
    server.start();
  }

  public static void main(String[] args) throws IOException {
    new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    System.out.println("Vendor server stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/");
  }

  public void stop() {
    server.stop(0);
  }

  private void upload(HttpExchange ex) throws IOException {
    String result;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      String json = factory.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
          .getElementsByTagNameNS(NAMESPACE, "sJSON").item(0).getTextContent();
      JSONObject configuration = new JSONObject(json).getJSONArray("scantoweb").getJSONObject(0);
      configurations.put(configuration.getString("id"), configuration);
      result = "SUCCESS:" + configuration.getString("id");
    } catch (Exception e) {
      result = "ERROR: " + e.getMessage();
    }
    answer(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<UploadSettingsResponse xmlns=\"" + NAMESPACE + "\"><UploadSettingsResult>"
        + result.replace("&", "&amp;").replace("<", "&lt;")
        + "</UploadSettingsResult></UploadSettingsResponse></soap:Body></soap:Envelope>");
  }

  /** The values of that configuration and its javascript back in plain text, on one line. */
  private void download(HttpExchange ex) throws IOException {
    try {
      download(ex, configurations.get(query(ex, "configureid")));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private void download(HttpExchange ex, JSONObject configuration) throws IOException, JSONException {
    if (configuration == null) {
      answer(ex, 200, "text/plain", "NOT FOUND " + query(ex, "configureid"));
      return;
    }
    JSONObject values = new JSONObject(configuration.getJSONArray("values").getJSONObject(0).toString());
    String hex = configuration.optString("javascript", "");
    if (!hex.isEmpty()) {
      StringBuilder script = new StringBuilder();
      for (int i = 0; i + 1 < hex.length(); i += 2) script.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
      values.put("javascript", script.toString().replace("\\n", "\n"));
    }
    answer(ex, 200, "application/json", values.toString() + "\n");
  }

  private void barcodePage(HttpExchange ex) throws IOException {
    JSONObject configuration = configurations.get(query(ex, "configureid"));
    if (configuration == null) {
      answer(ex, 404, "text/html", "<html><body>NOT FOUND</body></html>");
      return;
    }
    String text = "STW::|" + configuration.optString("id") + "|" + configuration.optString("title");
    answer(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Scan to Configure</h1><p id=\"barcode\">"
        + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
  }

  private static String query(HttpExchange ex, String name) {
    String query = ex.getRequestURI().getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
