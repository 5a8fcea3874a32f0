/*
 * Supplies list rows from a list of FileEntry objects, inflating the file_row layout and filling
 * an icon, name, details and, when showPath is set, the containing folder. Each row stores its
 * looked-up child views in a ViewHolder tag, so recycled rows skip the view lookups. The icon is a
 * folder image for folders, a back arrow when the details read "Parent Folder", and otherwise an
 * image picked by the lowercased file name's ending. The adapter keeps the list it was given and
 * reads it on each call rather than copying it.
 */
package com.velviro.csvfilereader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

@SuppressLint("DefaultLocale")
public final class FileListAdapter
    extends BaseAdapter
{
    private Context        context;
    /**
     * When true, rows show their path line; fixed at construction.
     */
    private boolean        showPath;
    private List<FileEntry> items;
    private int            layoutId;

    /**
     * Caches a row's child views; kept as the row's tag so recycled rows reuse them.
     */
    static final class ViewHolder {
        ImageView icon;
        TextView  name;
        TextView  details;
        TextView  path;
    }

    public FileListAdapter(Context context, List<FileEntry> items, boolean showPath) {
        this.context  = context;
        this.layoutId = R.layout.file_row;
        this.items    = items;
        this.showPath = showPath;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids do not tell items apart.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent view, so layout attributes on the row's root are not
            // resolved against the list.
            convertView = inflater.inflate(layoutId, null);

            holder = new ViewHolder();
            holder.icon    = convertView.findViewById(android.R.id.icon);
            holder.name    = convertView.findViewById(R.id.name);
            holder.details = convertView.findViewById(R.id.details);
            holder.path    = convertView.findViewById(R.id.filePath);

            // The path line is made visible only at inflation; since showPath is fixed per
            // adapter, recycled rows already have the right visibility.
            if (showPath) {
                holder.path.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        }
        else {
            // Recycled rows reuse the holder stored as their tag when they were inflated.
            holder = (ViewHolder)convertView.getTag();
        }

        FileEntry fileEntry = items.get(position);

        // A null entry leaves the recycled row's earlier contents in place.
        if (fileEntry != null) {

            if (fileEntry.isFolder) {
                holder.icon.setImageResource(R.drawable.folder);
            }
            else if (fileEntry.getDetails().equalsIgnoreCase("Parent Folder")) {
                holder.icon.setImageResource(R.drawable.back_arrow_small);
            }
            else {
                // Lowercased file name, matched against known extensions
                String extension = fileEntry.name.toLowerCase();

                // Checks run in order and the first matching suffix wins; "Report.XLSX" lowercases
                // to "report.xlsx" and gets the xls icon, while names with no listed suffix fall
                // through to the blank icon.
                if (extension.endsWith(".xls") || extension.endsWith(".xlsx")) {
                    holder.icon.setImageResource(R.drawable.xls);
                }
                else if (extension.endsWith(".doc") || extension.endsWith(".docx")) {
                    holder.icon.setImageResource(R.drawable.doc);
                }
                else if (extension.endsWith(".ppt") || extension.endsWith(".pptx")) {
                    holder.icon.setImageResource(R.drawable.ppt);
                }
                else if (extension.endsWith(".pdf")) {
                    holder.icon.setImageResource(R.drawable.pdf);
                }
                else if (extension.endsWith(".apk")) {
                    holder.icon.setImageResource(R.drawable.apk);
                }
                else if (extension.endsWith(".txt")) {
                    holder.icon.setImageResource(R.drawable.txt);
                }
                else if (extension.endsWith(".jpg") || extension.endsWith(".jpeg")) {
                    holder.icon.setImageResource(R.drawable.jpg);
                }
                else if (extension.endsWith(".png")) {
                    holder.icon.setImageResource(R.drawable.png);
                }
                else if (extension.endsWith(".zip")) {
                    holder.icon.setImageResource(R.drawable.zip);
                }
                else if (extension.endsWith(".rtf")) {
                    holder.icon.setImageResource(R.drawable.rtf);
                }
                else if (extension.endsWith(".gif")) {
                    holder.icon.setImageResource(R.drawable.gif);
                }
                else if (extension.endsWith(".avi")) {
                    holder.icon.setImageResource(R.drawable.avi);
                }
                else if (extension.endsWith(".mp3")) {
                    holder.icon.setImageResource(R.drawable.mp3);
                }
                else if (extension.endsWith(".mp4")) {
                    holder.icon.setImageResource(R.drawable.mp4);
                }
                else if (extension.endsWith(".rar")) {
                    holder.icon.setImageResource(R.drawable.rar);
                }
                else if (extension.endsWith(".aac")) {
                    holder.icon.setImageResource(R.drawable.aac);
                }
                else if (extension.endsWith(".csv") || extension.endsWith(".tsv")) {
                    holder.icon.setImageResource(R.drawable.csv);
                }
                else {
                    holder.icon.setImageResource(R.drawable.blank);
                }
            }

            holder.name.setText(fileEntry.name);
            holder.details.setText(fileEntry.getDetails());
            if (showPath) {
                // Cuts the path at the last occurrence of the name, keeping the folder part with
                // its trailing separator; path "/sdcard/docs/a.csv" with name "a.csv" shows the
                // folder label followed by "/sdcard/docs/".
                holder.path.setText(context.getString(R.string.folder) + fileEntry.path.substring(0, fileEntry.path.lastIndexOf(fileEntry.name)));
            }
        }

        return convertView;
    }
}
