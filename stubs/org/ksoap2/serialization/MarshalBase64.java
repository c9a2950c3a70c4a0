// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: byte[] as xsd:base64Binary.
package org.ksoap2.serialization;

public class MarshalBase64 {
    public static Class BYTE_ARRAY_CLASS = byte[].class;

    public MarshalBase64() {
    }

    /** Lets the envelope write byte[] values as base64 text. */
    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
