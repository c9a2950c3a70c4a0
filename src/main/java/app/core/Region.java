/*
 * Mutable rectangle of top, left, width and height, with a copy constructor, a text form and an
 * inclusive point test.
 */
package app.core;

public final class Region {
    public int top;
    public int left;
    public int width;
    public int height;

    public Region(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the four fields, so later changes to either region do not affect the other.
     */
    public Region(Region source) {
        this.top = source.top;
        this.left = source.left;
        this.width = source.width;
        this.height = source.height;
    }

    public String describe() {
        // Gives width x height, then top and left, so a 1920 by 1080 region at the origin reads
        // 1920x1080(0,0).
        return width + "x" + height + "(" + top + "," + left + ")";
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Edges are inclusive, so x == left + width still counts as inside.
     */
    public boolean containsPoint(float x, float y) {
        if (x < this.left || x > this.left + this.width || y < this.top || y > this.top + this.height) {
            return false;
        }
        return true;
    }

    public int getWidth() {
        return this.width;
    }
}
