/*
 * Keeps process-wide criteria values, each a string under a key with its own expiry, and tests
 * schedule criteria against them. Values arrive through addOrReplace with a lifetime in seconds.
 * isActive and areAllActive compare a schedule's Criteria (key, condition, value) with the stored
 * value, and treat missing or expired entries as inactive. clearExpired prunes old entries through
 * ClearExpiredPredicate, and appendCriteriaStatus reports the live ones as status items on a
 * PlayCounter. The shared object comes from getInstance.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

import status.StatusItem;

import org.joda.time.LocalDateTime;

public final class CriteriaManager {
    public static CriteriaManager instance;
    /**
     * Maps each key to its latest entry. Expired entries stay here until clearExpired runs, so
     * every reader checks isExpired itself.
     */
    public final HashMap<String, CriteriaEntry> values = new HashMap<>();
    public boolean weatherCriteriaRequested = true;

    public static final class CriteriaEntry {
        public final LocalDateTime expiry;
        public String value;

        /**
         * Expiry is fixed at construction as now plus ttlSeconds, so 300 gives five minutes from
         * now. A zero or negative ttl gives an entry that counts as expired once the clock passes
         * its expiry.
         */
        public CriteriaEntry(int ttlSeconds) {
            this.expiry = new LocalDateTime().plusSeconds(ttlSeconds);
        }

        public boolean isExpired() {
            if (expiry == null) {
                return false;
            }
            return expiry.isBefore(new LocalDateTime());
        }
    }

    /**
     * Creates the instance on first call; synchronized so concurrent first calls through this
     * method create only one.
     */
    public static synchronized CriteriaManager getInstance() {
        if (instance == null) {
            Timber.tag("CriteriaManager").d("getInstance: creating new instance");
            instance = new CriteriaManager();
        }
        return instance;
    }

    /**
     * A new entry replaces any entry under the same key, so the expiry restarts from now even when
     * the value is unchanged.
     */
    public void addOrReplace(int ttlSeconds, String key, String value) {
        Timber.tag("CriteriaManager").d("addOrReplace: setting %s with value %s, ttl: %s", key, value, ttlSeconds);
        CriteriaEntry entry = new CriteriaEntry(ttlSeconds);
        entry.value = value;
        this.values.put(key, entry);
    }

    public void clearExpired() {
        Timber.tag("CriteriaManager").d("clearExpired");
        this.values.entrySet().removeIf(new ClearExpiredPredicate());
    }

    /**
     * Adds one item per live entry, with text such as CRITERIA|weather:rain for key weather and
     * value rain, and with type 0 and level 1.
     */
    public void appendCriteriaStatus(PlayCounter playCounter) {
        for (Map.Entry<String, CriteriaEntry> entry : this.values.entrySet()) {
            CriteriaEntry item = entry.getValue();
            if (!item.isExpired()) {
                StringBuilder sb = new StringBuilder();
                sb.append("CRITERIA|").append(entry.getKey())
                        .append(":").append(item.value);
                StatusItem statusItem = new StatusItem();
                statusItem.text = sb.toString();
                statusItem.type = 0;
                statusItem.level = 1;
                playCounter.statusItems.add(statusItem);
            }
        }
    }

    /**
     * Throws when the key is absent or its entry is null or expired, so callers get an expiry only
     * for a live value.
     */
    public LocalDateTime getExpiry(String key) throws Exception {
        if (!this.values.containsKey(key)) {
            throw new Exception("Criteria not active");
        }
        CriteriaEntry entry = this.values.get(key);
        if (entry == null || entry.isExpired()) {
            throw new Exception("Criteria expired");
        }
        return entry.expiry;
    }

    /**
     * An empty list returns true. An exception from isActive is logged and that criterion is
     * skipped, so it does not block the others.
     */
    public boolean areAllActive(ArrayList<Criteria> criteria) {
        for (Criteria entry : criteria) {
            try {
                if (!isActive(entry)) {
                    return false;
                }
            } catch (Exception exception) {
                Timber.tag("CriteriaManager").w("isActive: check failed for %s", entry.key);
            }
        }
        return true;
    }

    /**
     * A missing, null or expired stored value, or a null schedule value, makes the criterion
     * inactive before any condition is tested.
     */
    public boolean isActive(Criteria criteria) {
        String eventValue;
        String key = criteria.key;
        if (!this.values.containsKey(key)) {
            Timber.tag("CriteriaManager").d("getValue: %s, key does not exist, size %s", key, this.values.size());
            eventValue = null;
        } else {
            CriteriaEntry entry = this.values.get(key);
            if (entry == null) {
                Timber.tag("CriteriaManager").d("getValue: %s, key is null", key);
                eventValue = null;
            } else if (entry.isExpired()) {
                Timber.tag("CriteriaManager").d("getValue: %s, key expired", key);
                eventValue = null;
            } else {
                eventValue = entry.value;
            }
        }
        if (eventValue == null) {
            Timber.tag("CriteriaManager").d("isActive: null or expired stored value for %s", criteria.key);
            return false;
        }
        if (criteria.value == null) {
            Timber.tag("CriteriaManager").d("isActive: null schedule value for %s", criteria.key);
            return false;
        }
        Timber.tag("CriteriaManager").d("isActive: testing %s with %s and condition %s against %s", criteria.key, criteria.value, criteria.condition, eventValue);
        try {
            // An unknown condition is logged and falls through to false. A null condition throws
            // NullPointerException from the switch; this catch does not cover it, and areAllActive
            // logs it and skips that criterion.
            switch (criteria.condition) {
                case "set":
                    return true;
                case "eq":
                    return criteria.value.equals(eventValue);
                case "neq":
                    return !criteria.value.equals(eventValue);
                case "contains":
                    // contains tests whether the schedule's value contains the stored value:
                    // schedule value rain,snow with stored value snow is active.
                    return criteria.value.contains(eventValue);
                case "ncontains":
                    return !criteria.value.contains(eventValue);
                case "lt":
                    // Numeric conditions put the stored value on the left: stored 15 with lt and
                    // schedule value 20 tests 15 < 20, which is true.
                    return Integer.parseInt(eventValue) < Integer.parseInt(criteria.value);
                case "lte":
                    return Integer.parseInt(eventValue) <= Integer.parseInt(criteria.value);
                case "gte":
                    return Integer.parseInt(eventValue) >= Integer.parseInt(criteria.value);
                case "gt":
                    return Integer.parseInt(eventValue) > Integer.parseInt(criteria.value);
                default:
                    Timber.tag("CriteriaManager").i("isActive: %s, unknown condition %s", criteria.key, criteria.condition);
                    break;
            }
        } catch (NumberFormatException nfe) {
            Timber.tag("CriteriaManager").i("isActive: %s, unable to parse integer for comparison.", criteria.key);
            return false;
        }
        return false;
    }
}
