/*
 * Builds the whole result in memory once, inside the constructor. Each source row matches on its
 * title first and only then on its decrypted fields. Matching rows are either copied as they are
 * or, for the list view, folded into per-category counts plus uncategorised items. Categories come
 * out sorted ignoring case, and the items that follow keep source order.
 */
package secrets;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.crypto.CryptoProvider;
import app.secrets.SecretItem;
import app.support.SecretData;

/**
 * The rows of a SecretItem.secretColumns cursor whose title or decrypted fields contain the filter
 * text, ignoring case. The source cursor is read once and closed. As a list view cursor the rows
 * take the form of SecretItem.childCountColumns: one row per category (id -1, type "category",
 * count_children the number of its matching items), then the matching items without a category
 * (count_children -1).
 */
public class FilterCursor extends CursorWrapper {

    public FilterCursor(String filter, Cursor source, boolean listview) {
        super(build(filter, source, listview));
    }

    private static Cursor build(String filter, Cursor source, boolean listview) {
        // The filter is lowercased once with Locale.ROOT, as every title and field is. An empty
        // filter matches every row whose title is not null.
        String needle = filter.toLowerCase(Locale.ROOT);
        MatrixCursor result = new MatrixCursor(listview ? SecretItem.childCountColumns : SecretItem.secretColumns);
        Map<String, Integer> categoryCounts = new TreeMap<>(
                Comparator.comparing((String name) -> name.toLowerCase(Locale.ROOT)).thenComparing(name -> name));
        List<Object[]> items = new ArrayList<>();
        try {
            while (source.moveToNext()) {
                // Columns 0 to 5 are read in secretColumns order: id, title, type, a long,
                // categories and encoded data. The non-list row below copies them in that same
                // order.
                long id = source.getLong(0);
                String title = source.getString(1);
                String type = source.getString(2);
                String categories = source.getString(4);
                byte[] encoded = source.getBlob(5);
                if (!matches(needle, id, title, type, encoded)) {
                    continue;
                }
                if (!listview) {
                    result.addRow(new Object[]{id, title, type, source.getLong(3), categories, encoded});
                } else if (categories != null) {
                    // Counting uses the whole categories string as a single key, exactly as
                    // stored.
                    Integer count = categoryCounts.get(categories);
                    categoryCounts.put(categories, count == null ? 1 : count + 1);
                } else {
                    // The null categories value and a count_children of -1 mark a plain item.
                    items.add(new Object[]{id, title, type, source.getLong(3), null, -1});
                }
            }
        } finally {
            // The source is closed in finally, so it is closed even if decoding throws.
            source.close();
        }
        for (Map.Entry<String, Integer> category : categoryCounts.entrySet()) {
            // Each category row has id -1 and type "category", its name in both the title and
            // categories columns, and 0 in the fourth column.
            result.addRow(new Object[]{-1, category.getKey(), "category", 0, category.getKey(), category.getValue()});
        }
        for (Object[] item : items) {
            result.addRow(item);
        }
        return result;
    }

    private static boolean matches(String needle, long id, String title, String type, byte[] encoded) {
        // A title match returns at once, so the blob is decrypted only when the title does not
        // match.
        if (title != null && title.toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        // Rows with no data, or whose data decodeSecret returns null for, can match only by title.
        SecretData data = encoded == null ? null : CryptoProvider.decodeSecret(type, encoded, id);
        if (data != null) {
            for (String field : data.getFields()) {
                if (field != null && field.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }
}
