/*
 * Binds the rows of a CsvTable to a list view, one row view per table row and one single-line
 * EllipsizingTextView cell per column. getView creates or reuses row views and also records every
 * row view it inflates in rows and holders. That lets setTextSize, setColumnWidths and refresh
 * update the rows already on screen directly, with no new layout pass. A search term set by
 * setFilter is shown through cell backgrounds: cells containing it get the match background, and
 * the cell at highlightRow/highlightColumn gets the focus background. An empty term resets
 * backgrounds once and then turns the filter off. release must be the last call, since it drops
 * the cell arrays those update methods read.
 */
package com.velviro.csvfilereader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public final class CsvAdapter extends BaseAdapter {
    /**
     * When true, getView leaves a reused holder's stored row unchanged, and refresh keeps reading
     * data by that stored index.
     */
    public boolean rebindPosition;
    /**
     * Loaded from preferences. When false, both the filter and the cell text are lowercased before
     * matching.
     */
    boolean caseSensitive;
    /**
     * Every row view getView has inflated, in creation order. A list index here is not a table row
     * index; the holder's row field gives that.
     */
    ArrayList<CustomLinearLayout> rows;
    ArrayList<ViewHolder> holders;
    int focusBackground;
    /**
     * Table row and column of the cell given focusBackground while a non-empty filter is set;
     * assigned from outside this class.
     */
    int highlightRow;
    int highlightColumn;
    final CsvTable table;
    private final int itemLayoutRes;
    private final float density;
    private final int columnCount;
    private final int highlightColor;
    private final LinearLayout.LayoutParams cellLayoutParams;
    private final LayoutInflater inflater;
    private Context ctx;
    private int textSize;
    private int widthMode;
    private boolean recycled;
    /**
     * Inclusive range of columns that getView rewrites. It starts as all columns;
     * setHighlight(null) makes it 0..-1, so getView writes no cells.
     */
    private int columnStart;
    private int columnEnd;
    private int evenRowBackground;
    private int oddRowBackground;
    /**
     * null means no search. An empty string means clear the match backgrounds on the next pass. It
     * is stored lowercased unless the search is case sensitive.
     */
    private String filter;
    private int matchBackground;

    public CsvAdapter(Context ctx, CsvTable table, int textSize, int widthMode) {
        this.ctx = ctx;
        this.textSize = textSize;
        this.recycled = false;
        this.inflater = LayoutInflater.from(ctx);
        this.table = table;
        this.columnCount = table.columnCount;
        this.itemLayoutRes = R.layout.csvitem_layout;
        this.density = ctx.getResources().getDisplayMetrics().density;
        // The margins leave 1 px right of and 2 px below each cell.
        this.cellLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.cellLayoutParams.setMargins(0, 0, 1, 2);
        this.highlightColor = ctx.getResources().getColor(R.color.darkBlue);
        // Preferences live in a file named after the app name. Alternate-row shading only changes
        // the odd-row background.
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
        if (prefs.getBoolean(ctx.getString(R.string.shade_alternate_rows), false)) {
            this.oddRowBackground = R.drawable.border_cell_dark;
        } else {
            this.oddRowBackground = R.drawable.border_cell_light;
        }
        this.evenRowBackground = R.drawable.border_cell_light;
        this.focusBackground = R.drawable.border_cell_found;
        this.matchBackground = R.drawable.border_cell_match;
        // The field's own default, false, is used when the preference is missing.
        this.caseSensitive = prefs.getBoolean(ctx.getString(R.string.case_sensitive_search), this.caseSensitive);
        this.columnStart = 0;
        this.columnEnd = this.columnCount - 1;
        this.rows = new ArrayList<>();
        this.filter = null;
        this.holders = new ArrayList<>();
        this.widthMode = widthMode;
    }

    /**
     * Converts 10 dp to pixels with rounding: density 2.0 gives 20.5, which becomes 20 px; density
     * 1.5 gives 15.5, which becomes 15 px.
     */
    private int cellPadding() {
        return (int) ((this.density * 10.0f) + 0.5f);
    }

    /**
     * Nulls the cell array of each tracked row, clears the holder list and drops the context. The
     * update methods and new cells need these, so nothing else may be called on the adapter
     * afterwards.
     */
    public final void release() {
        int totalRows = this.rows.size();
        // The loop is capped at the table's row count when that is smaller. A null table row list
        // leaves it at the number of row views.
        if (!(this.table.rows == null || this.table.rows.size() >= totalRows)) {
            totalRows = this.table.rows.size();
        }
        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            CustomLinearLayout rowLayout = this.rows.get(rowIdx);
            if (rowLayout != null) {
                ((ViewHolder) rowLayout.getTag()).cells = null;
            }
        }
        if (this.holders != null) {
            this.holders.clear();
            this.holders = null;
        }
        this.ctx = null;
    }

    /**
     * New cells take textSize in getView; this updates cells that already exist and flags them and
     * their rows for measuring again.
     */
    public final void setTextSize(int size) {
        this.textSize = size;
        int totalRows = this.rows.size();
        if (this.table.rows.size() < totalRows) {
            totalRows = this.table.rows.size();
        }
        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            CustomLinearLayout rowLayout = this.rows.get(rowIdx);
            if (rowLayout != null) {
                ViewHolder holder = (ViewHolder) rowLayout.getTag();
                for (int colIdx = 0; colIdx < this.columnCount; colIdx++) {
                    holder.cells[colIdx].setTextSizeDp(this.textSize);
                    holder.cells[colIdx].needsMeasure = true;
                }
                rowLayout.firstMeasure = true;
            }
        }
    }

    public final void setFilter(String term) {
        // Example: with caseSensitive false, "Foo" is stored as "foo"; null stays null and turns
        // the search off.
        this.filter = term != null ? this.caseSensitive ? term : term.toLowerCase() : null;
    }

    public final void setAlternateShading(boolean shading) {
        this.oddRowBackground = shading ? R.drawable.border_cell_dark : R.drawable.border_cell_light;
        refresh();
    }

    /**
     * range[0] and range[1] are the first and last column indexes, both inclusive. Columns outside
     * them keep whatever text they were last bound with.
     */
    public final void setHighlight(int[] range) {
        if (range == null) {
            this.columnStart = 0;
            this.columnEnd = -1;
            return;
        }
        this.columnStart = range[0];
        this.columnEnd = range[1];
    }

    /**
     * Copies the table's current columnWidths into every tracked cell, in the units setWidth
     * takes.
     */
    public final void setColumnWidths() {
        int totalRows = this.rows.size();
        if (this.table.rows.size() < totalRows) {
            totalRows = this.table.rows.size();
        }
        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            CustomLinearLayout rowLayout = this.rows.get(rowIdx);
            if (rowLayout != null) {
                ViewHolder holder = (ViewHolder) rowLayout.getTag();
                for (int colIdx = 0; colIdx < this.columnCount; colIdx++) {
                    holder.cells[colIdx].setWidth(this.table.columnWidths[colIdx]);
                    holder.cells[colIdx].needsMeasure = true;
                }
                rowLayout.firstMeasure = true;
            }
        }
    }

    /**
     * Rebinds every tracked row from its holder's stored row index, not from list positions, and
     * across all columns, ignoring columnStart/columnEnd. A row view whose stored index is past
     * the end of the table is skipped.
     */
    public final void refresh() {
        int totalRows = this.rows.size();
        if (this.table.rows.size() < totalRows) {
            totalRows = this.table.rows.size();
        }
        String str;
        int bg;
        int colIdx;
        int rowIdx;
        CustomLinearLayout rowLayout;
        ViewHolder holder;
        byte[][] rowData;
        if (this.filter != null) {
            for (rowIdx = 0; rowIdx < totalRows; rowIdx++) {
                rowLayout = this.rows.get(rowIdx);
                if (rowLayout != null) {
                    holder = (ViewHolder) rowLayout.getTag();
                    try {
                        rowData = this.table.rows.get(holder.row);
                    } catch (IndexOutOfBoundsException ignored) {
                        continue;
                    }
                    // Even table rows always get the light background; odd rows get the dark one
                    // only when shading is on.
                    bg = holder.row % 2 == 0 ? this.evenRowBackground : this.oddRowBackground;
                    for (colIdx = 0; colIdx < this.columnCount; colIdx++) {
                        holder.cells[colIdx].setText(new String(rowData[colIdx]));
                        if (this.filter.length() == 0) {
                            holder.cells[colIdx].setBackgroundResource(bg);
                        } else if (holder.row == this.highlightRow && colIdx == this.highlightColumn) {
                            holder.cells[colIdx].setBackgroundResource(this.focusBackground);
                        } else {
                            // On the cell side only ASCII A to Z are lowered, while the filter was
                            // lowered with String.toLowerCase.
                            str = this.caseSensitive ? new String(rowData[colIdx]) : new String(CsvTable.toLowerAscii(rowData[colIdx]));
                            if (str.contains(this.filter)) {
                                holder.cells[colIdx].setBackgroundResource(this.matchBackground);
                            } else {
                                holder.cells[colIdx].setBackgroundResource(bg);
                            }
                        }
                    }
                }
            }
            // After one pass has reset the backgrounds, the empty filter becomes null, so later
            // passes take the plain branch below.
            if (this.filter.length() == 0) {
                this.filter = null;
            }
        } else {
            for (rowIdx = 0; rowIdx < totalRows; rowIdx++) {
                rowLayout = this.rows.get(rowIdx);
                if (rowLayout != null) {
                    holder = (ViewHolder) rowLayout.getTag();
                    try {
                        rowData = this.table.rows.get(holder.row);
                    } catch (IndexOutOfBoundsException ignored) {
                        continue;
                    }
                    bg = holder.row % 2 == 0 ? this.evenRowBackground : this.oddRowBackground;
                    for (colIdx = 0; colIdx < this.columnCount; colIdx++) {
                        holder.cells[colIdx].setText(new String(rowData[colIdx]));
                        holder.cells[colIdx].setBackgroundResource(bg);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // Every table row is a list item; headers are kept separately in the table and are not
        // counted.
        return this.table.rows.size();
    }

    @Override
    public final Object getItem(int rowIdx) {
        byte[][] rowData = this.table.rows.get(rowIdx);
        String[] columns = new String[this.columnCount];
        for (int colIdx = 0; colIdx < this.columnCount; colIdx++) {
            columns[colIdx] = new String(rowData[colIdx]);
        }
        return columns;
    }

    @Override
    public final long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public final View getView(int rowIdx, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = this.inflater.inflate(this.itemLayoutRes, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cells = new EllipsizingTextView[this.columnCount];
            viewHolder.row = rowIdx;
            for (int colIdx = 0; colIdx < this.columnCount; colIdx++) {
                EllipsizingTextView cellView = new EllipsizingTextView(this.ctx);
                cellView.setId(colIdx);
                cellView.setTextSizeDp(this.textSize);
                cellView.setTypeface(Typeface.MONOSPACE);
                cellView.setSingleLine(true);
                cellView.setPadding(cellPadding(), cellPadding(), cellPadding(), cellPadding());
                cellView.setLayoutParams(this.cellLayoutParams);
                cellView.setEllipsize(TextUtils.TruncateAt.END);
                cellView.setEnabled(true);
                cellView.setTextIsSelectable(true);
                cellView.setFocusable(false);
                cellView.setTextColor(Color.BLACK);
                cellView.setBackgroundResource(R.drawable.border_cell_light);
                // Widths are set only when a cell is created; later changes reach existing cells
                // through setColumnWidths.
                cellView.setWidth(this.table.columnWidths[colIdx]);
                // Links open in a browser, any other cell text goes to the clipboard
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        EllipsizingTextView cell = (EllipsizingTextView) view;
                        String cellText = cell.getText().toLowerCase();
                        if (cellText.startsWith("http://") || cellText.startsWith("https://")) {
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cell.getText())));
                        } else if (cellText.startsWith("www.")) {
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + cell.getText())));
                        } else {
                            // The cast requires the context passed to the constructor to be an
                            // Activity.
                            ClipboardManager clipboard = (ClipboardManager) ((Activity) ctx).getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Clip", cell.getText());
                            Toast.makeText(ctx, "Cell copied to clipboard", Toast.LENGTH_SHORT).show();
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                });
                ((ViewGroup) convertView).addView(cellView);
                viewHolder.cells[colIdx] = cellView;
            }
            convertView.setTag(viewHolder);
            // The cast requires the root of csvitem_layout to be a CustomLinearLayout.
            this.rows.add((CustomLinearLayout) convertView);
            this.holders.add(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (!this.rebindPosition) {
            viewHolder.row = rowIdx;
        }
        // Data is read by rowIdx, even when rebindPosition keeps the holder's stored row
        // different.
        byte[][] rowData = this.table.rows.get(rowIdx);
        String str;
        int colIdx;
        int bg;
        if (this.filter != null) {
            // Read once before the loop so that every column in this row resets; the filter is
            // cleared only afterwards.
            boolean clearFilter = this.filter.length() == 0;
            for (colIdx = this.columnStart; colIdx <= this.columnEnd; colIdx++) {
                viewHolder.cells[colIdx].setText(new String(rowData[colIdx]));
                bg = rowIdx % 2 == 0 ? this.evenRowBackground : this.oddRowBackground;
                if (clearFilter) {
                    viewHolder.cells[colIdx].setBackgroundResource(bg);
                } else if (rowIdx == this.highlightRow && colIdx == this.highlightColumn) {
                    viewHolder.cells[colIdx].setBackgroundResource(this.focusBackground);
                } else {
                    str = this.caseSensitive ? new String(rowData[colIdx]) : new String(CsvTable.toLowerAscii(rowData[colIdx]));
                    if (str.contains(this.filter)) {
                        viewHolder.cells[colIdx].setBackgroundResource(this.matchBackground);
                    } else {
                        viewHolder.cells[colIdx].setBackgroundResource(bg);
                    }
                }
            }

            if (clearFilter) {
                this.filter = null;
            }
        } else {
            // The plain path returns from inside the loop as soon as colIdx passes columnEnd.
            colIdx = this.columnStart;
            while (true) {
                if (colIdx > this.columnEnd) {
                    return convertView;
                }
                viewHolder.cells[colIdx].setText(new String(rowData[colIdx]));
                bg = rowIdx % 2 == 0 ? this.evenRowBackground : this.oddRowBackground;
                viewHolder.cells[colIdx].setBackgroundResource(bg);
                colIdx++;
            }
        }
        return convertView;
    }

    /**
     * Per-row cache: cells is indexed by column, and row is the table row last bound to the view,
     * which refresh uses.
     */
    static final class ViewHolder {
        EllipsizingTextView[] cells;
        int row;

        private ViewHolder() {
        }
    }
}
