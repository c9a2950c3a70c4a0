/*
 * Holds a single mutable long, elapsedTime, on top of ValueBase.
 */
package app.state;

import base.ValueBase;

public final class ElapsedTimeHolder extends ValueBase {
    public long elapsedTime;

    public ElapsedTimeHolder() {
        super(1);
    }
}
