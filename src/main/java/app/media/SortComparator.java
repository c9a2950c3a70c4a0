/*
 * Orders objects by kind. Kind 1 compares Integers, kind 8 compares WebVTT cue infos by start
 * time, and every other kind compares LayoutRegions by ascending zOrder.
 */
package app.media;

import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;

import java.util.Comparator;

import app.core.LayoutRegion;

public final class SortComparator implements Comparator {
  public final int kind;

  public SortComparator(int kind) {
    this.kind = kind;
  }

  @Override
  public int compare(Object o1, Object o2) {
    switch (this.kind) {
      case 1:
        Integer a = (Integer) o1;
        Integer b = (Integer) o2;
        // A -1 sorts before every other value, so 3, -1, 1 sorts as -1, 1, 3.
        if (a == -1) {
          if (b == -1) {
            return 0;
          }
          return -1;
        }
        if (b == -1) {
          return 1;
        }
        return a - b;
      case 8:
        WebvttCueInfo l = (WebvttCueInfo) o1;
        return Long.compare(l.startTimeUs, ((WebvttCueInfo) o2).startTimeUs);
      default:
        LayoutRegion item1 = (LayoutRegion) o1;
        LayoutRegion item2 = (LayoutRegion) o2;
        return Integer.compare(item1.zOrder, item2.zOrder);
    }
  }
}
