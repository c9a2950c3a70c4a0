package app.media;

import g0.c0_2;

import o0.i_2;

public final class SegmentTimeIndex implements TimeIndex {
    public final long presentationOffset;
    public final h1.g_2 segmentIndex;

    public SegmentTimeIndex(h1.g_2 segmentIndex, long presentationOffset) {
        this.segmentIndex = segmentIndex;
        this.presentationOffset = presentationOffset;
    }

    @Override
    public long getAvailabilityDelay(long periodDurationUs, long previousSegmentNumber) {
        return -9223372036854775807L;
    }

    @Override
    public i_2 getSegmentAt(long segmentNum) {
        final int segmentIndex = (int) segmentNum;
        return new i_2(this.segmentIndex.c[segmentIndex], this.segmentIndex.b[segmentIndex], null);
    }

    @Override
    public long getSegmentCountOffset(long timeNow, long currentPeriodDurationUs) {
        return 0;
    }

    @Override
    public long getSegmentNumAt(long offset, long currentPeriodDurationUs) {
        final int segmentIndex = c0_2.f(this.segmentIndex.e, offset + this.presentationOffset, true);
        return segmentIndex;
    }

    @Override
    public long getTimeUsOfSegment(long segmentNum) {
        final int segmentIndex = (int) segmentNum;
        final long timeUs = this.segmentIndex.e[segmentIndex] - this.presentationOffset;
        return timeUs;
    }

    @Override
    public long getDurationUsOfSegment(long segmentNum, long currentPeriodDurationUs) {
        return this.segmentIndex.d[(int) segmentNum];
    }

    @Override
    public boolean isExplicit() {
        return true;
    }

    @Override
    public long getFirstSegmentNumber() {
        return 0;
    }

    @Override
    public long getRelativeTime(long timeUs) {
        return this.segmentIndex.a;
    }

    @Override
    public long getLastSegmentNumber(final long availabilityStartTimeUs, final long periodDurationUs) {
        return this.segmentIndex.a;
    }
}
