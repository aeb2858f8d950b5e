// Stand-in for ksoap2 (no reachable registry serves it): writes a SoapObject as a SOAP 1.1 request
// body and reads a reply body back into SoapObjects and SoapPrimitives.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Writes the request as one string and reads the Body's first child recursively, ignoring all
 * attributes, whereas ksoap2 itself writes through an XmlSerializer and reads xsi:type.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** With dotNet the parameters are written in the method's namespace, as ASMX expects. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public String writeRequest() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        if (body != null) {
            xml.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(body.getNamespace()).append("\">");
            PropertyInfo property = new PropertyInfo();
            for (int i = 0; i < body.getPropertyCount(); i++) {
                body.getPropertyInfo(i, property);
                String tag = dotNet ? "n0:" + property.name : property.name;
                xml.append("<").append(tag).append(">").append(escape(String.valueOf(property.value))).append("</").append(tag).append(">");
            }
            xml.append("</n0:").append(body.getName()).append(">");
        }
        return xml.append("</v:Body></v:Envelope>").toString();
    }

    /** Reads the reply; a SOAP Fault becomes an IOException. */
    public void readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body")) {
                parser.nextTag();
                if (parser.getName().equals("Fault")) {
                    // ksoap2 throws a SoapFault, an IOException subclass that carries faultcode
                    // and faultstring; here it is a plain IOException whose message is the Fault
                    // element's text.
                    throw new IOException("SOAP Fault: " + read(parser));
                }
                bodyIn = read(parser);
                return;
            }
        }
        throw new XmlPullParserException("No SOAP Body in the reply");
    }

    private Object read(XmlPullParser parser) throws XmlPullParserException, IOException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                object.addProperty(name, read(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (object.getPropertyCount() == 0 && text.length() > 0) {
            return new SoapPrimitive(text.toString());
        }
        return object.getPropertyCount() == 0 ? new SoapObject(object.getNamespace(), "anyType") : object;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
