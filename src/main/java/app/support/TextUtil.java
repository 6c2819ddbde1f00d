package app.support;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TextUtil {

    private final static DateFormat mediumDateTime = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM );
    private final static DateFormat shortDateTime = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
    private final static DateFormat fileStamp = new SimpleDateFormat("yyyyMMdd-HHmmss");

    public static String formatDate(final long time )
    {
        if ( time == 0 ) {
            return "";
        }
        return shortDateTime.format(new Date(time));
    }

    public static String formatTimestamp(final long time )
    {
        if ( time == 0 ) {
            return "";
        }
        return fileStamp.format( new Date(time));
    }

    /**
     * Check if a String is not empty or null
     *
     * @param text any String
     * @return true, if the given text is not empty nor null
     */
    public static boolean isNotEmpty(final String text) {
        return text != null && text.length() > 0;
    }

    /**
     * @return the text, or the default when the text is null or empty
     */
    public static String orDefault(String text, String defaultText) {
        return isNotEmpty(text) ? text : defaultText;
    }

    public static String formatSize( final long size )
    {
        if ( size < 1024 )
            return size + " Byte";
        else if ( size < 10*1024 )
            return (Math.round( 100.0f*size/1024 ))/100.0f + " KB";
        else if ( size < 100*1024 )
            return (Math.round( 10.0f*size/1024 ))/10.0f + " KB";
        else if ( size < 1024*1024 )
            return (size/1024) + " KB";
        else if ( size < 10*1024*1024 )
            return (Math.round( 100.0f*size/1024/1024 ))/100.0f + " MB";
        else if ( size < 100*1024*1024 )
            return (Math.round( 10.0f*size/1024/1024 ))/10.0f + " MB";
        else
            return (size/1024/1024) + " MB";
    }

    /**
     * Replace newline and tab characters in a string by blanks
     *
     * @param text   the text to be stripped
     * @return the original string with all occurrences of '\n', '\r' or '\t' replaced by ' '
     */
    public static String stripNewlines(final String text ) {
        return text.replace( "\n", " " ).replace( "\r", " " ).replace('\t', ' ');
    }

    /**
     * Add single quotes around a text and double single quotes in the text
     *
     * @param text   the text to be quoted
     * @return the original string quoted by surrounding single quotes and inner single quotes doubled
     *   (e.g. input Ted's dog -> output 'Ted''s dog')
     */
    public static String quoteSql(final String text ) {
        return "'" + text.replace("'", "''") + "'";
    }

    public static boolean hasNonAscii( final CharSequence text ) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ( (ch < 32) || (ch > 127) ) {
                return true;
            }
        }
        return false;
    }

    public static byte[] toIso8859Bytes(final CharSequence text) {
        Charset cs;
        try {
            cs = StandardCharsets.ISO_8859_1;
        }
        catch (Exception e) {
            Logger.error("secretsafefull.UI", "Charset ISO-8859-1 not found!", e);
            cs = Charset.defaultCharset();
        }
        CharsetEncoder encoder = cs.newEncoder();
        ByteBuffer byteBuffer;
        try {
            byteBuffer = encoder.encode(CharBuffer.wrap(text));
        }
        catch (Exception e) {
            Logger.info("secretsafefull.UI", "Cannot perform character encoding using ISO-8859-1! Trying UTF-8.");
            try {
                cs = StandardCharsets.UTF_8;
            }
            catch (Exception e2) {
                Logger.error("secretsafefull.UI", "Charset UTF-8 not found!", e2);
                return null;
            }
            encoder = cs.newEncoder();
            try {
                byteBuffer = encoder.encode(CharBuffer.wrap(text));
            }
            catch (Exception e2) {
                Logger.warn("secretsafefull.UI", "Cannot perform character encoding using UTF_8!", e2);
                return null;
            }
        }
        return byteBuffer.array();
    }

    /**
     * Adds double quotes around the String and escape double quotes by a leading backslash.
     *
     * @param str   the text to be quoted in double quotes
     */
    public static String quoteCsv(final String str) {
        if (null == str) {
            return "\"\"";
        }
        return "\"" + str.replace( "\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t").replace( "\n", "\\n" ).replace("\r", "\\r" ) + "\"";
    }

    /**
     * Parse a CSV line: separated by ',' values, which may be surrounded by \" and inner \" are escaped by \
     * A line may also look like: "first name","last \"name\"",age
     *
     * @param csvLine   the line to be parsed
     */
    public static List<String> parseCsvLine(final String csvLine) {
        final List<String> values = new ArrayList<>();
        int index = 0;
        int ch;
        boolean inQuotes = false;
        boolean escaped = false;
        boolean quoted = false;
        StringBuilder value = new StringBuilder();
        if (csvLine.length() == 0) {
            return values;
        }
        do {
            ch = csvLine.charAt(index++);
            if (inQuotes) {
                if (ch == '"') {
                    if (!escaped) {
                        values.add(value.toString());
                        inQuotes = false;
                    }
                    else {
                        value.append((char) ch);
                        escaped = false;
                    }
                }
                else if (ch == '\\') {
                    if (!escaped) {
                        escaped = true;
                    } else {
                        value.append((char) ch);
                        escaped = false;
                    }
                }
                else if (ch == 'n') {
                    if (!escaped) {
                        value.append((char) ch);
                    }
                    else {
                        value.append('\n');
                        escaped = false;
                    }
                }
                else if (ch == 'r') {
                    if (!escaped) {
                        value.append((char) ch);
                    }
                    else {
                        value.append('\r');
                        escaped = false;
                    }
                }
                else if (ch == 't') {
                    if (!escaped) {
                        value.append((char) ch);
                    }
                    else {
                        value.append('\t');
                        escaped = false;
                    }
                }
                else {
                    value.append((char) ch);
                }
            }
            else if (ch == '"') {
                value.delete(0, value.length());
                inQuotes = true;
                quoted = true;
            }
            else if (ch == ',') {
                if (!quoted) {
                    values.add(value.toString());
                }
                quoted = false;
                value.delete(0, value.length());
            }
            else {
                value.append((char) ch);
            }
        } while (index < csvLine.length());
        // A quoted field was added at its closing quote; an unquoted last field ends with the line
        if (!quoted) {
            values.add(value.toString());
        }
        return values;
    }
}
