// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: one named request parameter.
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object type;
    Object value;

    public PropertyInfo() {
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The value's class, e.g. MarshalBase64.BYTE_ARRAY_CLASS; when unset the value's own class counts. */
    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
