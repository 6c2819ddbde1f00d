package w1;

/**
 * Null checks on values that an expression returned.
 */
public final class c_2 {

    private c_2() {
    }

    /** Throws a NullPointerException naming the expression when value is null. */
    public static void c(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
