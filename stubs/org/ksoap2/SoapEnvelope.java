// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: a SOAP 1.1 envelope.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The body to send. */
    public Object bodyOut;

    /** The body received: the parsed response, or a SoapFault. */
    public Object bodyIn;

    /**
     * This stub ignores the version and always writes SOAP 1.1 namespaces, unlike ksoap2, whose
     * constructor sets the envelope's namespaces from the version it is given.
     */
    public SoapEnvelope(int version) {
    }

    /** The whole request document. */
    public String write() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        out.append("<v:Header /><v:Body>");
        writeBody(out);
        out.append("</v:Body></v:Envelope>");
        return out.toString();
    }

    /** Writes bodyOut as the content of the Body element. */
    protected abstract void writeBody(StringBuilder out);

    /** Reads a reply document: a Fault in the body becomes a SoapFault in bodyIn. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        Element body = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
            if (!"Envelope".equals(root.getLocalName()))
                throw new XmlPullParserException("Not a SOAP envelope: " + root.getNodeName());
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && "Body".equals(n.getLocalName()))
                    body = (Element) n;
        } catch (XmlPullParserException e) {
            throw e;
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        if (body == null)
            throw new XmlPullParserException("SOAP envelope without a Body");

        Element first = firstElement(body);
        if (first != null && "Fault".equals(first.getLocalName())) {
            Element faultstring = null;
            for (Node n = first.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && "faultstring".equals(n.getLocalName()))
                    faultstring = (Element) n;
            // Only faultstring is kept in this stub; ksoap2's SoapFault also reads the fault's
            // code, actor and detail.
            bodyIn = new SoapFault(faultstring == null ? "" : faultstring.getTextContent());
        } else {
            bodyIn = parseBody(first);
        }
    }

    /** Turns the first element of a reply body (null for an empty body) into bodyIn. */
    protected abstract Object parseBody(Element first);

    public static Element firstElement(Node parent) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    public static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
