package app.media;

import android.os.SystemClock;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class WeightedTrackSelector {

    public final HashMap excludedByKey;
    public final HashMap excludedByValue;
    public final HashMap selectionCache;
    public final Random random;

    public static void putMaxTimestamp(Object key, long timestamp, HashMap map) {
        if (map.containsKey(key)) {
            timestamp = Math.max(timestamp, (Long) map.get(key));
        }
        map.put(key, timestamp);
    }

    public static void removeExpired(long now, HashMap map) {
        ArrayList expired = new ArrayList();

        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if ((Long) entry.getValue() <= now) {
                expired.add(entry.getKey());
            }
        }

        for (int index = 0; index < expired.size(); index++) {
            map.remove(expired.get(index));
        }
    }

    public final ArrayList filterAvailable(ImmutableList list) {
        long now = SystemClock.elapsedRealtime();
        removeExpired(now, this.excludedByKey);
        removeExpired(now, this.excludedByValue);
        ArrayList available = new ArrayList();

        for (int index = 0; index < list.size(); index++) {
            o0.b_2 item = (o0.b_2) list.get(index);
            if (!this.excludedByKey.containsKey(item.b) && !this.excludedByValue.containsKey(item.c)) {
                available.add(item);
            }
        }

        return available;
    }

    // Picks by weight among the entries sharing the lowest priority; the choice is cached per group
    public final o0.b_2 select(ImmutableList items) {
        ArrayList available = filterAvailable(items);
        if (available.size() < 2) {
            return (o0.b_2) Iterables.getFirst(available, (Object) null);
        }
        Collections.sort(available, new SortComparator(0));
        List groupKey = new ArrayList();
        int lowestPriority = ((o0.b_2) available.get(0)).c;
        int index = 0;

        while (index < available.size()) {
            o0.b_2 candidate = (o0.b_2) available.get(index);
            if (lowestPriority == candidate.c) {
                Integer weight = candidate.d;
                String name = candidate.b;
                groupKey.add(new Pair(name, weight));
                ++index;
            } else {
                if (groupKey.size() != 1) {
                    break;
                }
                return (o0.b_2) available.get(0);
            }
        }

        HashMap cache = this.selectionCache;
        o0.b_2 selected = (o0.b_2) cache.get(groupKey);
        if (selected == null) {
            List candidates = available.subList(0, groupKey.size());
            int totalWeight = 0;

            for (int i = 0; i < candidates.size(); ++i) {
                selected = (o0.b_2) candidates.get(i);
                totalWeight = selected.d + totalWeight;
            }

            int targetWeight = this.random.nextInt(totalWeight);
            int cumulativeWeight = 0;
            int k = 0;

            while (true) {
                if (k >= candidates.size()) {
                    selected = (o0.b_2) Iterables.getLast(candidates);
                    break;
                }

                selected = (o0.b_2) candidates.get(k);
                cumulativeWeight += selected.d;
                if (targetWeight < cumulativeWeight) {
                    break;
                }

                ++k;
            }

            cache.put(groupKey, selected);
            return selected;
        } else {
            return selected;
        }
    }

    public WeightedTrackSelector() {
        Random newRandom = new Random();
        this.selectionCache = new HashMap();
        this.random = newRandom;
        this.excludedByKey = new HashMap();
        this.excludedByValue = new HashMap();
    }
}
