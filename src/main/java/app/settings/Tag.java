package app.settings;

/**
 * A display tag from the CMS: a name and a value.
 */
public final class Tag {
    public String name;
    public String value;
}
