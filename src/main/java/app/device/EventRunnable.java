/*
 * Holds a string payload and a numeric type; running it posts a LabelHolder built from the payload
 * to the default EventBus.
 */
package app.device;

import app.schedule.LabelHolder;
import de.greenrobot.event.EventBus;

public final class EventRunnable implements Runnable {

    public final int type;

    public final String payload;

    public EventRunnable(String payload, int type) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Case 0 and every other type post the same LabelHolder, so the type value does not change
        // what is sent.
        switch (type) {
            case 0:
                EventBus.getDefault().post(new LabelHolder(payload));
                break;
            default:
                EventBus.getDefault().post(new LabelHolder(payload));
                break;
        }
    }

}
