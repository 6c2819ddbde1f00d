package app.support;

/**
 * Outcome of a master key check: a code, an optional message and the Toast duration for it.
 */
public class CheckResult {
    public final int code;
    public final String message;
    public final int duration;

    public CheckResult(int code) {
        this(code, null, 0);
    }

    public CheckResult(int code, String message, int duration) {
        this.code = code;
        this.message = message;
        this.duration = duration;
    }
}
