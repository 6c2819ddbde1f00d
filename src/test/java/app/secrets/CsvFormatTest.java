/*
 * Round-trips one value of each secret type through CsvFormat.format and CsvFormat.parse, with
 * commas, quotes, backslashes, line breaks, tabs and non-ASCII text inside the fields. Then checks
 * the four-value line written without data, Timestamps.parse on empty, null and unreadable text,
 * the skipping of unreadable lines, and the reading of an unquoted value.
 */
package app.secrets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.support.ContactData;
import app.support.DiaryData;
import app.support.LinkData;
import app.support.LoginData;
import app.support.NoteData;
import app.support.PinData;
import app.support.SecretData;
import app.support.TextUtil;
import app.support.Timestamps;
import support.CsvFormat;

/** CsvFormat writes what SecretItem.fromList reads back; Timestamps reads CsvFormat's time. */
@RunWith(RobolectricTestRunner.class)
public class CsvFormatTest {

    @Test
    public void everyTypeComesBackFromItsLine() {
        SecretData[] data = {
                new LoginData("u,\"1\"", "p\\w\nd", "h\u00e9llo"),
                new PinData("1234", "", "a\tb"),
                new NoteData("line 1\r\nline 2, \"quoted\""),
                new LinkData("http://x/?a=1,2"),
                new DiaryData("1700000000000", "dear diary"),
                new ContactData(new String[]{ContactData.contactColumns.get(0), "a@b.c", ContactData.contactColumns.get(2), "+49 123"}),
        };
        // The time ends in 123 milliseconds, so the Timestamp text must keep fractions of a second
        // for modified to compare equal.
        long modified = 1700000000123L;
        // Starts with a blank line and puts another after each record, so parse must skip blank
        // lines.
        StringBuilder csv = new StringBuilder("\n");
        for (SecretData d : data) {
            // The note gets null categories, which must read back as null (index 2 below); the
            // others get a value with a comma and quotes.
            String categories = d instanceof NoteData ? null : "cat, \"one\"";
            csv.append(CsvFormat.format(d.getType(), "t " + d.getType(), categories, modified, d)).append("\n\n");
        }
        // A line of unknown type and a whitespace-only line, both dropped by parse, so six lines
        // in give six items out.
        csv.append("\"unknown\",\"x\",\"y\"\n   \n");

        List<SecretItem> items = CsvFormat.parse(csv.toString());

        assertEquals(data.length, items.size());
        for (int i = 0; i < data.length; i++) {
            SecretItem item = items.get(i);
            assertEquals(data[i].getType(), item.type);
            assertEquals("t " + data[i].getType(), item.title);
            assertEquals(modified, item.modified);
            assertEquals(i == 2 ? null : "cat, \"one\"", item.categories);
            assertArrayEquals(data[i].getFields(), item.getPlainData().getFields());
        }
    }

    @Test
    public void lineWithoutDataAndTimestamps() {
        // With null data no field part is written, so the line is just type, title, time and
        // categories: four values, the time at index 2, and null categories read back as empty
        // text.
        List<String> values = TextUtil.parseCsvLine(CsvFormat.format("note", "t", null, 5000L, null));
        assertEquals(4, values.size());
        assertEquals(5000L, Timestamps.parse(values.get(2)));
        assertEquals("", values.get(3));

        // Empty, null and unreadable time text all give 0.
        assertEquals(0L, Timestamps.parse(""));
        assertEquals(0L, Timestamps.parse(null));
        assertEquals(0L, Timestamps.parse("yesterday"));
        // lines too short or with a field their type cannot read are skipped
        assertTrue(CsvFormat.parse("\"note\"\n\"diary\",\"t\",\"not a date\",\"x\",\"\",\"\"").isEmpty());
    }

    @Test
    public void unquotedFieldIsRead() {
        // The third value has no quotes and is still read; the backslash-escaped quotes in the
        // second come back as plain quotes.
        assertEquals(List.of("first name", "last \"name\"", "age"),
                TextUtil.parseCsvLine("\"first name\",\"last \\\"name\\\"\",age"));
    }
}
