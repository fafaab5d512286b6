// Replacement for ksoap2's SoapObject (ksoap2 is not served here): the method element of a request.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
  private final String namespace;
  private final String name;
  private final List<PropertyInfo> properties = new ArrayList<>();

  public SoapObject(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public SoapObject addProperty(PropertyInfo property) {
    properties.add(property);
    return this;
  }

  /** The element in its namespace, each property a child element (the dotNet form). */
  @Override
  public String toString() {
    StringBuilder xml = new StringBuilder("<" + name + " xmlns=\"" + escape(namespace) + "\">");
    for (PropertyInfo p : properties) {
      xml.append('<').append(p.name).append('>').append(escape(String.valueOf(p.value)))
          .append("</").append(p.name).append('>');
    }
    return xml.append("</").append(name).append('>').toString();
  }

  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
