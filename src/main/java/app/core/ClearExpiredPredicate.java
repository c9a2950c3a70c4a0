/*
 * Predicate that CriteriaManager.clearExpired uses with removeIf to pick out entries whose expiry
 * has passed.
 */
package app.core;

import java.util.Map;
import java.util.function.Predicate;

public final class ClearExpiredPredicate implements Predicate<Map.Entry<String, CriteriaManager.CriteriaEntry>> {
    @Override
    public boolean test(Map.Entry<String, CriteriaManager.CriteriaEntry> entry) {
        return entry.getValue().isExpired();
    }
}
