/*
 * Checks that each SecretData type serializes to a line that its own parse turns back into exactly
 * the same fields, for text that is hard to escape. It also covers an empty contact, a diary
 * without a date and null login fields, and checks that malformed lines make every parse return
 * null instead of throwing.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class SecretDataTest {

    /**
     * Each entry is text a CSV writer must escape or keep as is: commas, lone and doubled quotes,
     * a trailing backslash, a literal backslash-n, mixed line ends, tabs, non-ASCII text, empty
     * and blank values.
     */
    private static final String[] HARD = {
        "a,b", "\"quoted\", \"x\"", "back\\slash", "ends with \\", "literal \\n and \\\"", "\\",
        "line1\nline2\r\nline3", "\ttab\t", "Ünïcödé ß € 日本語 😀", "", " ", ",", "\"", "\"\"", "x\\\"y"
    };

    /**
     * Serializes, picks the parser that getType names and returns the parsed fields; a type not
     * listed falls to the contact parser.
     */
    private static String[] reparse(SecretData data) {
        String line = data.serialize();
        assertNotNull(line);
        SecretData back;
        switch (data.getType()) {
            case "up": back = LoginData.parse(line); break;
            case "pin": back = PinData.parse(line); break;
            case "note": back = NoteData.parse(line); break;
            case "link": back = LinkData.parse(line); break;
            case "diary": back = DiaryData.parse(line); break;
            default: back = ContactData.parse(line); break;
        }
        assertNotNull(line, back);
        assertEquals(data.getType(), back.getType());
        return back.getFields();
    }

    @Test
    public void everyTypeReadsBackHardTextExactly() {
        for (String a : HARD) {
            // Joins each hard string with a comma, a lone backslash, the non-ASCII text and empty,
            // so escapes meet at the seam of a + b; e.g. "ends with \" plus "\" ends in two
            // backslashes.
            for (String b : new String[] {HARD[0], HARD[5], HARD[8], ""}) {
                String[] three = {a, b, a + b};
                assertArrayEquals(a, three, reparse(new LoginData(a, b, a + b)));
                assertArrayEquals(a, three, reparse(new PinData(a, b, a + b)));
                assertArrayEquals(a, new String[] {a + b}, reparse(new NoteData(a + b)));
                // Reverse order b + a, so the partner text comes first here.
                assertArrayEquals(a, new String[] {b + a}, reparse(new LinkData(b + a)));
                assertArrayEquals(a, new String[] {"mobile", a, "email_work", b},
                    reparse(new ContactData(new String[] {"mobile", a, "email_work", b})));
            }
            Calendar date = Calendar.getInstance();
            // set leaves the current milliseconds in place, so the diary must keep its date to the
            // millisecond for the equality below to hold.
            date.set(1999, Calendar.DECEMBER, 31, 23, 59, 58);
            DiaryData diary = DiaryData.parse(new DiaryData(date, a).serialize());
            assertEquals(date.getTimeInMillis(), diary.getDate().getTimeInMillis());
            assertEquals(a, diary.getText());
        }
    }

    @Test
    public void emptyContactAndDiaryWithoutDateReadBack() {
        // An empty contact must come back as a contact with no fields, not as null.
        assertArrayEquals(new String[0], reparse(new ContactData(new String[0])));
        DiaryData diary = DiaryData.parse(new DiaryData((Calendar) null, "t").serialize());
        assertNull(diary.getDate());
        assertEquals("t", diary.getText());
        // a null field is written as an empty one
        assertArrayEquals(new String[] {"", "p", ""}, reparse(new LoginData(null, "p", null)));
    }

    @Test
    public void unreadableInputGivesNull() {
        // For the three-field types: empty, unquoted text, two or four values, and an unterminated
        // quote all give null.
        for (String bad : new String[] {"", "plain text", "\"a\",\"b\"", "\"a\",\"b\",\"c\",\"d\"",
                "\"a\",\"b\",\"unterminated"}) {
            assertNull(bad, LoginData.parse(bad));
            assertNull(bad, PinData.parse(bad));
        }
        // For the one-field types: empty, unquoted values, two values and an open quote all give
        // null.
        for (String bad : new String[] {"", "no,quotes", "\"a\",\"b\"", "\"open"}) {
            assertNull(bad, NoteData.parse(bad));
            assertNull(bad, LinkData.parse(bad));
        }
        // Three values leave the last name without its value; a pair whose value is an open quote
        // is also refused.
        assertNull(ContactData.parse("\"email\",\"a\",\"mobile\""));
        assertNull(ContactData.parse("\"email\",\"a\",\"mobile\",\"open"));
        // A date text that cannot be read, and a line with text only, give null.
        assertNull(DiaryData.parse("\"yesterday\",\"text\""));
        assertNull(DiaryData.parse("\"text only\""));
    }
}
