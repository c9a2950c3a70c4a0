// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: writes a SoapObject request, reads the reply value.
package org.ksoap2.serialization;

import java.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Set by MarshalBase64.register. */
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The first child of the response element: a String for xsd:string, otherwise a SoapPrimitive
     * holding the text; null when there is none.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder out) {
        SoapObject request = (SoapObject) bodyOut;
        out.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace))
                .append("\" id=\"o0\" c:root=\"1\">");
        for (PropertyInfo property : request.properties) {
            Object value = property.value;
            if (value == null) {
                out.append('<').append(property.name).append(" i:nil=\"true\" />");
                continue;
            }
            Object type = property.type != null ? property.type : value.getClass();
            String xsdType;
            String text;
            if (type == byte[].class && value instanceof byte[] && base64) {
                xsdType = "base64Binary";
                text = Base64.getEncoder().encodeToString((byte[]) value);
            } else if (type == String.class) {
                xsdType = "string";
                text = escape((String) value);
            } else if (type == Integer.class) {
                xsdType = "int";
                text = value.toString();
            } else {
                throw new RuntimeException("Cannot serialize: " + property.name + " (" + type + ")");
            }
            out.append('<').append(property.name).append(" i:type=\"d:").append(xsdType).append("\">")
                    .append(text).append("</").append(property.name).append('>');
        }
        out.append("</").append(request.name).append('>');
    }

    @Override
    protected Object parseBody(Element response) {
        Element result = firstElement(response);
        if (result == null || "true".equals(result.getAttributeNS(XSI, "nil")))
            return null;
        String type = result.getAttributeNS(XSI, "type");
        type = type.substring(type.indexOf(':') + 1);
        String text = result.getTextContent();
        if (type.equals("string"))
            return text;
        return new SoapPrimitive(text);
    }
}
