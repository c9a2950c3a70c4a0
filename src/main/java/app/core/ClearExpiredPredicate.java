package app.core;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Matches map entries whose CriteriaEntry value has expired, for removeIf.
 */
public final class ClearExpiredPredicate implements Predicate {
    @Override
    public boolean test(Object o) {
        return ((CriteriaManager.CriteriaEntry) ((Map.Entry) o).getValue()).isExpired();
    }
}
