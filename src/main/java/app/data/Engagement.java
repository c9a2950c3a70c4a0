package app.data;

/**
 * An engagement inside a proof-of-play record: a tag, how often and how long.
 */
public final class Engagement {
    public String tag;
    public int count;
    public int duration;
}
