/*
 * Holds an uptime-based start tick and a repeat flag; the default is 500 ms from now, repeating.
 */
package app.schedule;

import android.os.SystemClock;

public final class DelayedStart {
    public final boolean repeat;
    public final long tick;

    public DelayedStart() {
        this(SystemClock.uptimeMillis() + 500L, true);
    }

    public DelayedStart(long tick, boolean repeat) {
        this.repeat = repeat;
        this.tick = tick;
    }
}
