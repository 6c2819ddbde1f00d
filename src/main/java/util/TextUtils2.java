package util;

import app.support.TextUtil;

public final class TextUtils2 {

    private TextUtils2() {
    }

    /**
     * @return the text, or the default when the text is null or empty
     */
    public static String orDefault(String text, String defaultText) {
        return TextUtil.isNotEmpty(text) ? text : defaultText;
    }
}
