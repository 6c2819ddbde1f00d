package crypto;

import android.util.Base64;

/**
 * Key bytes as a Base64 string (the "hsk" bundle value), and back.
 */
public abstract class KeyEncoding {

    public static String encode(byte[] key) {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
