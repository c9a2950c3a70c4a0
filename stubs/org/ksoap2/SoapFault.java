// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: a SOAP Fault reply.
package org.ksoap2;

import java.io.IOException;

/** The message is the fault's faultstring. */
public class SoapFault extends IOException {
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
