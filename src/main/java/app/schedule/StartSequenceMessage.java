/*
 * Serialises a StartSequence command for one region of a schedule, with start and video pause
 * ticks, as JSON.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartSequenceMessage {
    public final int scheduleId;
    public final int sequence;
    public final String region;
    public final long tick;
    public final long videoPauseTick;

    /**
     * tick and videoPauseTick are both long and adjacent, so swapping them still compiles.
     */
    public StartSequenceMessage(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
        this.scheduleId = scheduleId;
        this.sequence = sequence;
        this.region = region;
        this.tick = tick;
        this.videoPauseTick = videoPauseTick;
    }

    /**
     * Writes up to six keys; JSONObject.put with a null value removes the key, so a null region is
     * left out.
     */
    public final String toJson() throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", "StartSequence");
        message.put("tick", tick);
        message.put("videoPauseTick", videoPauseTick);
        message.put("scheduleId", scheduleId);
        message.put("sequence", sequence);
        message.put("region", region);
        return message.toString();
    }
}
