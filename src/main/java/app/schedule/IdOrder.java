package app.schedule;

public final class IdOrder {
    public final int order;
    public final int id;
    public final String name;

    /**
     * Id comes before order here, unlike the field order; both are int, so a swap still compiles.
     */
    public IdOrder(int id, int order, String name) {
        this.id = id;
        this.order = order;
        this.name = name;
    }
}
