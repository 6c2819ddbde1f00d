package support;

/**
 * Outcome of a backup step: code 0 ok, 1 nothing to change, 2 wrong password, 3 error; a message
 * for the status text and an optional info text for the intro label.
 */
public class OperationResult {
    private final int code;
    private final String message;
    private final String info;

    public OperationResult(int code, String message, String info) {
        this.code = code;
        this.message = message;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getInfo() {
        return info;
    }
}
