package app.media;

import com.google.common.collect.Ordering;

import d1.m_2;

import java.util.Comparator;

import core.ZOrderedItem;

public final class SortComparator implements Comparator {
  public final int kind;

  public SortComparator(int kind) {
    this.kind = kind;
  }

  @Override
  public int compare(Object o1, Object o2) {
    switch (this.kind) {
      case 0:
        o0.b_2 first = (o0.b_2) o1;
        o0.b_2 second = (o0.b_2) o2;
        int compare = Integer.compare(first.c, second.c);
        if (compare == 0) {
          return first.b.compareTo(second.b);
        }
        return compare;
      case 1:
        Integer a = (Integer) o1;
        Integer b = (Integer) o2;
        Ordering<Integer> ordering = c1.e_2.i;
        int value = a;
        if (value == -1) {
          if (b.intValue() == -1) {
            return 0;
          }
          return -1;
        }
        if (b.intValue() == -1) {
          return 1;
        }
        return a.intValue() - b.intValue();
      case 2:
        return c1.e_2.i_2.g((c1.e_2.i_2) o1, (c1.e_2.i_2) o2);
      case 3:
      case 4:
        return c1.e_2.i_2.e((c1.e_2.i_2) o1, (c1.e_2.i_2) o2);
      case 5:
        return compare((m_2.a_2) o1, (m_2.a_2) o2);
      case 7:
        b2.b_2.a_2 left = (b2.b_2.a_2) o1;
        b2.b_2.a_2 right = (b2.b_2.a_2) o2;
        return Integer.compare(right.b, left.b);
      case 8:
        i2.d_2 l = (i2.d_2) o1;
        return Long.compare(l.b, ((i2.d_2) o2).b);
      default:
        ZOrderedItem item1 = (ZOrderedItem) o1;
        ZOrderedItem item2 = (ZOrderedItem) o2;
        return Integer.compare(item1.zOrder, item2.zOrder);
    }
  }

  private static int compare(m_2.a_2 first, m_2.a_2 second) {
    return first.a - second.a;
  }
}
