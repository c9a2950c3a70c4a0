package base;

/**
 * Base of small value holders; keeps the arity its subclass gives.
 */
public abstract class ValueBase {
    public final int arity;

    public ValueBase(int arity) {
        this.arity = arity;
    }
}
