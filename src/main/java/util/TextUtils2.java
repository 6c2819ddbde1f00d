package util;

public final class TextUtils2 {

    private TextUtils2() {
    }

    /**
     * @return the text, or the default when the text is null or empty
     */
    public static String orDefault(String text, String defaultText) {
        return text == null || text.isEmpty() ? defaultText : text;
    }
}
