/*
 * Builds list rows from a cursor that mixes entries and categories, reusing row views through a
 * ViewHolder tag. The constructor calls configure to pick the row layout and date style. It then
 * loads localized labels and decodes one bitmap per entry type, which all rows share. getView
 * reads the title, type and modification date from cursor columns 1, 2 and 3. For categories it
 * also reads an optional count_children column. These values go into the holder's text views and
 * icon.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalletra.secretsafefull.R;
import com.dalletra.secretsafefull.SecretSafe;

public class IconListAdapter extends SimpleCursorAdapter {
    private int layoutResource;
    /**
     * True for the five list styles ending in _withdate. Only the two two-line styles also set
     * showTwoLineDate.
     */
    private boolean showDate;
    private boolean showTwoLineDate;
    private final String categoryLabel;
    private final String entriesOneLabel;
    private final String entriesManyLabel;
    private final String modifiedLabel;

    private final LayoutInflater inflater;
    private final Bitmap upBitmap;
    private final Bitmap pinBitmap;
    private final Bitmap noteBitmap;
    private final Bitmap linkBitmap;
    private final Bitmap contactBitmap;
    private final Bitmap diaryBitmap;
    private final Bitmap categoryBitmap;

    public IconListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String listStyle) {
        super(context, layout, c, from, to);

        configure(layout, listStyle);

        // Read localized labels
        modifiedLabel = context.getResources().getString(R.string.control_label_modified).replace("\n", " ");
        // categoryLabel formats the category title. The singular or plural entries label formats
        // the child count.
        categoryLabel = context.getResources().getString(R.string.category_2lines);
        entriesOneLabel = context.getResources().getString(R.string.category_2lines_entries1);
        entriesManyLabel = context.getResources().getString(R.string.category_2lines_entriesn);

        // Read individual bitmaps
        inflater = LayoutInflater.from(context);
        upBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_up);
        pinBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_pin);
        noteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_note);
        linkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_link);
        contactBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_contact);
        diaryBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_diary);
        categoryBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_category);
    }

    /**
     * Can be called again after construction to switch layout or style. Recycled rows keep the
     * layout they were first inflated with, because only a null convertView is inflated anew.
     */
    public void configure(int layout, String listStyle) {
        layoutResource = layout;
        showDate = "onelinesmall_withdate".equals(listStyle) || "oneline_withdate".equals(listStyle) || "onelinelarge_withdate".equals(listStyle) || "twolines_withdate".equals(listStyle) || "twolinessmall_withdate".equals(listStyle);
        showTwoLineDate = "twolines_withdate".equals(listStyle) || "twolinessmall_withdate".equals(listStyle);
    }

    /**
     * Caches the three child views so a recycled row skips findViewById. text2 is null when the
     * layout has no list_text2 view.
     */
    static class ViewHolder {
        ImageView icon;
        TextView text1;
        TextView text2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so layout parameters on the root of the row layout are
            // not applied.
            convertView = inflater.inflate(layoutResource, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.list_icon);
            holder.text1 = convertView.findViewById(R.id.list_text1);
            holder.text2 = convertView.findViewById(R.id.list_text2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Cursor cur = getCursor();
        // A position outside the cursor leaves the view untouched, so a recycled row then keeps
        // its previous content.
        if (position < cur.getCount() && position >= 0) {
            String itemType;
            getCursor().moveToPosition(position);
            itemType = cur.getString(2);
            if ("category".equals(itemType)) {
                // A cursor without count_children shows categories by plain title, like entries.
                int indexChildren = cur.getColumnIndex("count_children");
                if (indexChildren != -1) {
                    int entries = cur.getInt(indexChildren);
                    // Example: 1 child picks the singular label, while 0 or 3 pick the plural one;
                    // the count is then formatted into the chosen label.
                    String entriesTemplate = (entries == 1) ? entriesOneLabel : entriesManyLabel;
                    holder.text1.setText(String.format(categoryLabel, cur.getString(1)));
                    if (holder.text2 != null) {
                        holder.text2.setText(String.format(entriesTemplate, entries));
                    }
                } else {
                    holder.text1.setText(cur.getString(1));
                    if (holder.text2 != null) {
                        holder.text2.setText("");
                    }
                }
            } else {
                holder.text1.setText(cur.getString(1));
                if (holder.text2 != null) {
                    holder.text2.setText("");
                    // text2 is cleared first so a recycled row never keeps an old date. A date of
                    // 0 or less leaves it empty.
                    if (showDate) {
                        long modDate = cur.getLong(3);
                        if (modDate > 0) {
                            if (showTwoLineDate) {
                                // The modified label, with its line break turned into a space,
                                // receives the date and then the time. The one-line variant shows
                                // the date only.
                                holder.text2.setText(String.format(modifiedLabel,
                                        SecretSafe.dateLong.format(modDate), SecretSafe.timeLong.format(modDate)));
                            } else {
                                holder.text2.setText(SecretSafe.dateLong.format(modDate));
                            }
                        }
                    }
                }
            }

            Bitmap bitmap;
            // Any type not listed here, category included, gets the category icon.
            if ("up".equals(itemType))
                bitmap = upBitmap;
            else if ("pin".equals(itemType))
                bitmap = pinBitmap;
            else if ("note".equals(itemType))
                bitmap = noteBitmap;
            else if ("link".equals(itemType))
                bitmap = linkBitmap;
            else if ("contact".equals(itemType))
                bitmap = contactBitmap;
            else if ("diary".equals(itemType))
                bitmap = diaryBitmap;
            else
                bitmap = categoryBitmap;

            holder.icon.setImageBitmap(bitmap);
        }
        return convertView;
    }
}
