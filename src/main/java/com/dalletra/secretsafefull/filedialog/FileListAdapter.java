/*
 * Renders a list of files as rows showing name, last-modified date, size, a type icon and a
 * right-hand selection marker. Directories get a trailing slash, no size and the folder icon;
 * files get an icon from FileIconCache keyed by extension. The marker has three states (selected,
 * selectable, not selectable), taken from the FileSelectionFilter passed in. Rows are recycled
 * through a ViewHolder stored as the view's tag.
 */
package com.dalletra.secretsafefull.filedialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.secretsafefull.R;

import java.io.File;
import java.util.List;

import secrets.SecretFileOps;
import app.support.TextUtil;

class FileListAdapter extends ArrayAdapter<File> {

    private int layoutId;
    private LayoutInflater inflater;

    /**
     * Queried on every bind, so a row shows the filter's state as of the last time getView ran for
     * it.
     */
    private FileSelectionFilter selection;

    FileListAdapter(final Context context, final int layoutId, final List<File> files, FileSelectionFilter selection) {
        super(context, layoutId, files);
        this.layoutId = layoutId;
        this.selection = selection;

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * We implement a view holder that requires less search operations.
     */
    static class ViewHolder {

        ImageView icon;
        TextView name;
        TextView date;
        TextView size;
        ImageView selectIcon;
        /**
         * Set on each bind so a recycled row refers to the file it currently shows.
         */
        File file;
    }

    /**
     * Acceptable files get the select or selected marker and an icon looked up with ".ok" appended
     * to the extension: if the extension is txt, the key is txt.ok. Other files get the no-select
     * marker and the plain extension key.
     */
    private void bindFile(ViewHolder viewHolder, File file) {

        Resources resources = getContext().getResources();
        /* Set status display */
        viewHolder.name.setText(file.getName());
        viewHolder.date.setText(String.format(resources.getString(R.string.list_line_last_modified), TextUtil.formatDate(file.lastModified())));
        viewHolder.size.setText(TextUtil.formatSize(file.length()));

        String extension = SecretFileOps.extensionOf(file.getName());
        if (selection.isAcceptable(file)) {
            if (selection.isSelected(file)) {
                viewHolder.selectIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_selected));
            } else {
                viewHolder.selectIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_select));
            }
            viewHolder.icon.setImageBitmap(FileIconCache.getIcon(resources, extension + ".ok"));
        } else {
            viewHolder.selectIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_noselect));
            viewHolder.icon.setImageBitmap(FileIconCache.getIcon(resources, extension));
        }
    }

    /**
     * Directories keep the folder icon whatever the filter says; only the right-hand marker
     * follows it.
     */
    private void bindDirectory(ViewHolder viewHolder, File file) {
        Context context = getContext();
        /* Set status display */
        viewHolder.name.setText(file.getName() + "/");
        viewHolder.date.setText(String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDate(file.lastModified())));
        // Cleared because the row may have been recycled from a file that showed a size.
        viewHolder.size.setText(null);
        viewHolder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_36_folder));
        if (selection.isAcceptable(file)) {
            if (selection.isSelected(file)) {
                viewHolder.selectIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_36_selected));
            } else {
                viewHolder.selectIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_36_select));
            }

        } else {
            viewHolder.selectIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_36_noselect));
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // A new row is inflated and its child views are looked up once, then stored as the tag.
        // Recycled rows reuse that holder, so findViewById runs only for new rows.
        if (rowView == null) {

            rowView = inflater.inflate(this.layoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = rowView.findViewById(R.id.selectList_leftIcon);

            viewHolder.name = rowView.findViewById(R.id.selectList_leftText1);
            viewHolder.date = rowView.findViewById(R.id.selectList_leftText2);
            viewHolder.size = rowView.findViewById(R.id.selectList_rightText3);
            viewHolder.selectIcon = rowView.findViewById(R.id.selectList_rightIcon);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        File file = getItem(position);
        viewHolder.file = file;
        if (file.isDirectory()) {
            bindDirectory(viewHolder, file);
        } else {
            bindFile(viewHolder, file);
        }
        return rowView;
    }
}
