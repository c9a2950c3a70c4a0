package app.schedule;

public final class IdOrder {
    public final int duration;
    public final int id;
    public final String mode;

    /**
     * Id comes before duration here, unlike the field order; both are int, so a swap still compiles.
     */
    public IdOrder(int id, int duration, String mode) {
        this.id = id;
        this.duration = duration;
        this.mode = mode;
    }
}
