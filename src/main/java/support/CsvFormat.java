package support;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import app.secrets.SecretItem;
import app.support.SecretData;
import app.support.TextUtil;

/**
 * One CSV line per secret: type, title, the data's fields, modified, categories, each quoted.
 * SecretItem.fromList reads such a line back.
 */
public final class CsvFormat {

    private CsvFormat() {
    }

    public static String format(String type, String title, String categories, long modified, SecretData data) {
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtil.quoteCsv(type)).append(',').append(TextUtil.quoteCsv(title));
        String fields = data == null ? "" : data.serialize();
        if (fields.length() > 0) {
            sb.append(',').append(fields);
        }
        sb.append(',').append(TextUtil.quoteCsv(new Timestamp(modified).toString()));
        sb.append(',').append(TextUtil.quoteCsv(categories));
        return sb.toString();
    }

    /** The items of every readable line; blank lines and unknown types are skipped. */
    public static List<SecretItem> parse(String text) {
        List<SecretItem> items = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            SecretItem item;
            try {
                item = SecretItem.fromList(TextUtil.parseCsvLine(line));
            } catch (RuntimeException e) {
                // too few values, or a field its type cannot read
                continue;
            }
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
