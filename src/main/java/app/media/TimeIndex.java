package app.media;

import o0.i_2;

public interface TimeIndex {
    public long getAvailabilityDelay(long periodDurationUs,
                                     long previousSegmentNumber);

    public i_2 getSegmentAt(long segmentNum);

    public long getSegmentCountOffset(long timeNow,
                                      long currentPeriodDurationUs);

    public long getSegmentNumAt(long offset,
                                long currentPeriodDurationUs);

    public long getTimeUsOfSegment(long segmentNum);

    public long getDurationUsOfSegment(long segmentNum,
                                       long currentPeriodDurationUs);

    public boolean isExplicit();
    public long getFirstSegmentNumber();
    public long getRelativeTime(long timeUs);
    public long getLastSegmentNumber(long availabilityStartTimeUs,
                                     long periodDurationUs);
}
