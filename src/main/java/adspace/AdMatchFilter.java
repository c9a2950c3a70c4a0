package adspace;

import java.util.function.Predicate;

/**
 * Matches the ads with the same id as the given one.
 */
public final class AdMatchFilter implements Predicate<AdspaceItem> {
    public final AdspaceItem ad;

    public AdMatchFilter(AdspaceItem ad) {
        this.ad = ad;
    }

    @Override
    public boolean test(AdspaceItem item) {
        return item.id == null ? ad.id == null : item.id.equals(ad.id);
    }
}
