// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: a reply value kept as its text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    /** The element's text (a String). */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
