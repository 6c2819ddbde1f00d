/*
 * Adds fast-scroll sections to IconListAdapter by running an AlphabetIndexer over the cursor's
 * title column. changeCursor keeps the indexer and the adapter on the same cursor. Both position
 * lookups log an error and return 0 rather than query a null or closed cursor.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

public class AlphabetIconListAdapter extends IconListAdapter implements SectionIndexer {
    private AlphabetIndexer indexer;

    public AlphabetIconListAdapter(Context context, int layout, Cursor c, String from[], int to[], String listStyle) {
        super(context, layout, c, from, to, listStyle);
        // The alphabet begins with a space, so section 0 gathers titles that sort before A. c must
        // be non-null here because it is queried for the column.
        indexer = new AlphabetIndexer(c, c.getColumnIndex("title"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    @Override
    public void changeCursor(Cursor cursor) {
        indexer.setCursor(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public int getPositionForSection(int section) {
        if (getCursor() == null || getCursor().isClosed()) {
            Log.e("secretsafefull.UI", "IconListAdapterAlpha.getPositionForSection called and cursor no more open!!! " + getCursor());
            return 0;
        }
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (getCursor() == null || getCursor().isClosed()) {
            Log.e("secretsafefull.UI", "IconListAdapterAlpha.getSectionForPosition called and cursor no more open!!! " + getCursor());
            return 0;
        }
        return indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }
}
