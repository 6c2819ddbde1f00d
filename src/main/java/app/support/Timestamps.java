package app.support;

import java.sql.Timestamp;

/**
 * Reads the modified time that CsvFormat writes (java.sql.Timestamp text, local time).
 */
public final class Timestamps {

    private Timestamps() {
    }

    /** Milliseconds of a "yyyy-mm-dd hh:mm:ss[.f...]" text; 0 for empty or unreadable text. */
    public static long parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return 0;
        }
        try {
            return Timestamp.valueOf(text.trim()).getTime();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
