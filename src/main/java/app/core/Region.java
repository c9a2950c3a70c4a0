package app.core;

public final class Region {
    public int top;
    public int left;
    public int width2;
    public int height2;

    public Region(int top, int left, int width2, int height2) {
        this.top = top;
        this.left = left;
        this.width2 = width2;
        this.height2 = height2;
    }

    public Region(Region source) {
        this.top = source.top;
        this.left = source.left;
        this.width2 = source.width2;
        this.height2 = source.height2;
    }

    /**
     * e.g. width 100, height 50 at top 10, left 20 gives "100x50(10,20)".
     */
    public String describe2() {
        return width2 + "x" + height2 + "(" + top + "," + left + ")";
    }

    public int addViewToScene() {
        return this.height2;
    }

    /**
     * Edges are inclusive, so x == left + width2 still counts as inside.
     */
    public boolean containsPoint(float x, float y) {
        if (x < this.left || x > this.left + this.width2 || y < this.top || y > this.top + this.height2) {
            return false;
        }
        return true;
    }

    public int isSourceAvailable() {
        return this.width2;
    }
}
