package schedule;

/**
 * The ad exchange named new prefetch URLs, or the daily alarm fell due: prefetch the creatives.
 */
public final class AdRefreshEvent {
}
