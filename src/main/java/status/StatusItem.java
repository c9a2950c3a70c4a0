package status;

/**
 * One line of status text with its type and level.
 */
public final class StatusItem {
    public String text;
    public int type;
    public int level;
}
