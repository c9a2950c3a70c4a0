/*
 * Builds a JSON message naming the next schedule by id.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class NextScheduleMessage {
    public final int scheduleId;

    public NextScheduleMessage(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * For scheduleId 7 the output holds type NextSchedule and scheduleId 7.
     */
    public final String toJson() throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", "NextSchedule");
        message.put("scheduleId", scheduleId);
        return message.toString();
    }
}
