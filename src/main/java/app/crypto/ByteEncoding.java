/*
 * Turns bytes into lowercase hex text and back: encode doubles the length and decode halves it.
 */
package app.crypto;

/**
 * Bytes as a string of hex digits, two per byte, and back.
 */
public abstract class ByteEncoding {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first. The mask drops sign bits: byte -1 >> 4 is -1, and &
            // 0x0f gives 15, which is 'f'.
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] decode(String text) {
        // Odd lengths round down, so a trailing lone digit is ignored.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // "ff" parses as 255 and the cast gives -1. A non-hex pair throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
