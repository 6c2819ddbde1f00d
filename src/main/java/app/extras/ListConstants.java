package app.extras;

/**
 * Holds a single resource id constant.
 */
public abstract class ListConstants {
    /** The resource id. */
    public static final int ID;

    static {
        // Set in the static block rather than the declaration, so readers fetch it at runtime.
        ID = 2131296792;
    }

}
