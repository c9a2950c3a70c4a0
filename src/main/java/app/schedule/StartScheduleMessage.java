/*
 * Serialises a StartSchedule command with a schedule id and a long tick as JSON.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartScheduleMessage {
    public final int scheduleId;
    public final long tick;

    public StartScheduleMessage(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }

    /**
     * Emits type, tick and scheduleId; tick is put as a long, so large uptime values keep full
     * width.
     */
    public final String toJson() throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", "StartSchedule");
        message.put("tick", tick);
        message.put("scheduleId", scheduleId);
        return message.toString();
    }
}
