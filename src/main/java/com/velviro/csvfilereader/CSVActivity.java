/*
 * Shows a CSV file as a scrollable table under a fixed row of column headers. FileLoadTask
 * resolves the intent's URI, detects the encoding and parses the file into a CsvTable off the UI
 * thread, then builds the header views and a CsvAdapter for the ListView. Touching a header either
 * drags its width or, on a short tap, sorts every row by that column, switching between ascending
 * and descending. The search box and the up/down buttons scan the raw cell bytes for the query,
 * keep the hit as (row, column) in searchPosition and lastMatchPosition, then scroll to it and
 * highlight it. Width mode, font size, shading, headings and search options are stored in
 * SharedPreferences and re-applied through applyColumnWidthMode, which keeps the header widths and
 * data.columnWidths in step before the adapter is told.
 */
package com.velviro.csvfilereader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CSVActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Set true only in FileLoadTask.onPostExecute once the adapter is attached; onClick,
	 * onOptionsItemSelected and onConfigurationChanged do nothing with the table until then.
	 */
	private boolean					dataLoaded			= false;
	/**
	 * Latch shared by updateVisibleRange and refreshVisibleColumns: while true, further
	 * updateVisibleRange calls return at once, until refreshVisibleColumns clears it.
	 */
	private boolean					layoutPending		= false;
	private boolean					fastScroll			= false;
	private boolean					caseSensitive		= false;
	private boolean					shadeRows			= true;
	/**
	 * When true the header captions come from data.headers, otherwise from data.columnNames;
	 * toggling it also moves the header record into or out of data.rows.
	 */
	private boolean					headingsPresent		= false;
	private boolean					headerLoaded		= false;
	private boolean					columnsResized		= false;

	private int						columnWidthMode		= 2;						// 1 = min,
																					// 2 = default,
																					// 3 = max
	private int						fontSize			= 14;
	/**
	 * Narrowest width any column may take: the width of "..." plus the cell's left and right
	 * padding. Several methods re-measure it before use, because it depends on the current font
	 * size.
	 */
	private int						minColumnWidth;
	/**
	 * Distance from the finger's raw X to the pressed header's left edge at ACTION_DOWN, so drag
	 * deltas are measured from where the finger first landed.
	 */
	private int						touchOffsetX;
	/**
	 * Width in pixels of "T" at the current font; because the headers use a monospace face it
	 * serves as the width of one character and of the 3-character sort-arrow allowance.
	 */
	private int						charWidth;
	private float					density;
	/**
	 * Per-column widths produced by computeColumnWidths for the 'max' mode; each entry ends as the
	 * larger of the header estimate and the longest-cell estimate.
	 */
	private int[]					headerWidths;
	private int[]					columnWidthCache;
	private int[]					columnLengths;
	/**
	 * Longest cell length in bytes for each column; filled once by computeColumnWidths and then
	 * reused, so later 'max' requests skip the full scan.
	 */
	private int[]					maxByteLengths;
	private ArrayList<TextView>		headerViews;
	/**
	 * Last query run by a search; compared with the box text to decide whether a button press
	 * starts a new search or continues the old one.
	 */
	private String					searchQuery			= null;
	private String					fileEncoding;
	/**
	 * Parsed table; null until loadData succeeds and again after releaseResources.
	 */
	private CsvTable				data;

	private TextView				loadingText;
	private ListView				listView;
	private LinearLayout			headerLayout;
	private RelativeLayout			splashLayout;
	private CustomHorizontalScrollView	horizontalScroll;
	private Toolbar					toolbar;

	private CsvAdapter				adapter;

	private TextView				pressedHeader;
	private TextView				lastHeader;
	private EditText				searchText;
	private ImageView				searchDownButton;
	private ImageView				searchUpButton;
	private ImageView				searchImage;
	/**
	 * Time of the header's ACTION_DOWN in milliseconds; ACTION_UP compares against it to tell a
	 * tap from a drag.
	 */
	private long					touchDownTime;
	/* 0 = idle, 98 = horizontal scroll started, 99 = list scrolling */
	private int						scrollState;
	/**
	 * Search cursor as {row, column}; findMatch reads it as the start and overwrites it with the
	 * hit, or with {-1, -1} when nothing matches.
	 */
	private int[]					searchPosition		= new int[]	{ 0, 0 };
	/**
	 * Position of the last hit that the next up/down press continues from; a row of -1 means the
	 * list moved since, so the next search starts from the first visible row instead.
	 */
	private int[]					lastMatchPosition	= new int[]	{ 0, 0 };
	/**
	 * Width change of the current header drag in pixels; added to the column's width on ACTION_UP
	 * when the touch is not a tap.
	 */
	private int						dragDelta;
	/**
	 * Set by the list scroll listener when the user scrolls, cleared by findMatch and by empty
	 * searches; onClick uses it to drop the stored match position.
	 */
	private boolean					userScrolling;

	AbsListView.OnScrollListener	scrollListener;
	CustomHorizontalScrollView.ScrollListener scrollChangedListener;

	/**
	 * Focuses the given view first and, only if that succeeds, moves focus to the search box and
	 * forces the soft keyboard up for it.
	 */
	private void focusAndShowKeyboard(View view)
	{
		/*
		 * If the view can take the focus, move the focus to the
		 * search box and show the soft keyboard for it
		 */
		if (view.requestFocus())
		{
			searchText.setFocusable(true);
			searchText.requestFocus();
			InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			m.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Creates one header TextView per column and records each column's starting width in
	 * data.columnWidths. The width is the caption's measured width plus padding (plus three "T"
	 * widths when the captions are generated column names), raised to minColumnWidth if smaller;
	 * the views are only collected in headerViews here and are added to headerLayout by the
	 * caller.
	 */
	private void buildHeaderViews(CsvTable data)
	{
		int hdrWidth;
		String headerText;

		LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 1-pixel right and bottom margins leave a gap between headers; findMatch counts these
		// gaps when it works out how far to scroll horizontally.
		columnParams.setMargins(0, 0, 1, 1);
		TextView columnHeader = null;
		int c = data.columnCount;
		for (int i = 0; i < c; i++)
		{
			columnHeader = new TextView(context);
			// The view id is the column index; onTouch reads it back through v.getId() to index
			// data.columnWidths and data.cursorIndices.
			columnHeader.setId(i);
			columnHeader.setOnTouchListener(this);
			columnHeader.setTextColor(Color.BLACK);
			columnHeader.setSingleLine(true);
			columnHeader.setEllipsize(TextUtils.TruncateAt.END);
			columnHeader.setBackgroundResource(R.drawable.border_column);
			columnHeader.setTypeface(Typeface.MONOSPACE);
			columnHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			int cellPadding = getCellPadding();
			columnHeader.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			columnHeader.setLayoutParams(columnParams);
			// The same captions are chosen again wherever a sort arrow is cleared, so the header
			// text has to stay in step with headingsPresent.
			headerText = headingsPresent ? data.headers.get(i) : data.columnNames.get(i);
			if (headingsPresent)
			{
				// Header column width equal to
				// Width of the column Header text+left and right padding
				hdrWidth = (int) columnHeader.getPaint().measureText(headerText)
						+ columnHeader.getPaddingLeft() + columnHeader.getPaddingRight();
			}
			else
			{
				// Header column width equal to
				// Width of the letter 'T' times 3 + width of the column header text + left and
				// right padding
				hdrWidth = (int) columnHeader.getPaint().measureText("T") * 3
						+ (int) columnHeader.getPaint().measureText(headerText)
						+ columnHeader.getPaddingLeft() + columnHeader.getPaddingRight();
			}
			// Set the minimum column width accordingly;
			if (minColumnWidth == 0)
			{
				// Measured only on the first header, since every header shares the same padding
				// and font here.
				int totalPadding = columnHeader.getPaddingLeft() + columnHeader.getPaddingRight();
				Rect textBounds = new Rect();
				columnHeader.getPaint()
						.getTextBounds("...", 0, "...".length(), textBounds);
				minColumnWidth = totalPadding + textBounds.width();
			}

			// Example: a heading "Id" measuring 14 px with 20 px padding on each side gives 54 px;
			// if "..." plus padding came to 60 px, the column gets 60 px instead.
			if (hdrWidth < minColumnWidth)
			{
				data.columnWidths[i] = minColumnWidth;
				columnHeader.setWidth(data.columnWidths[i]);
			}
			else
			{
				data.columnWidths[i] = hdrWidth;
				columnHeader.setWidth(hdrWidth);
			}

			// append is used on a freshly created, empty view, so it has the same effect as
			// setting the text.
			columnHeader.append(headerText);
			headerViews.add(columnHeader);
		}

		// Cache the width of one character once all headers are built
		if (columnHeader != null)
			charWidth = (int) columnHeader.getPaint().measureText("T");
	}

	/*
	 * Searches the CSV data for a match of the search query; the search
	 * is case sensitive iff this.caseSensitive is set.
	 * If direction is +ve the search begins at this.searchPosition
	 * going down, otherwise going up.
	 * The position of the first match is stored in searchPosition
	 * as (row, col) - notice row comes first;
	 * if no match is found, it is set to {-1,-1}
	 */
	private void findMatch(int direction)
	{
		// Stays {-1, -1} unless a match breaks out of the labelled block below, so a failed search
		// reports -1 in both slots.
		int[] pos = new int[] { -1, -1 };

		// The four branches differ only in direction and case handling; each leaves the block
		// through "break search" on the first hit.
		search:
		{
			if (direction > 0)
			{
				if (caseSensitive)
				{
					byte[] s = searchQuery.getBytes();
					int[] p = CsvTable.prefixTable(s);
					int value = s.length;
					// The scan starts at the stored cell itself, not after it; callers step
					// searchPosition forward before calling when they want the next hit.
					int i = searchPosition[0];
					int j = searchPosition[1];
					if (i >= 0)
					{
						for (int r = data.rows.size(); i < r; i++)
						{
							byte[][] row = data.rows.get(i);
							for (; j < data.columnCount; j++)
							{
								byte[] t = row[j];
								if (t.length == 0)
									continue;
								// m is how many bytes of the query are matched so far; on a
								// mismatch it falls back through the prefix table instead of
								// restarting, so each cell byte is read once.
								int m = 0;
								for (int k = 0; k < t.length; k++)
								{
									while (m > 0 && s[m] != t[k])
										m = p[m - 1];
									if (s[m] == t[k])
										m++;
									// The whole query has matched inside cell t, so this cell is
									// the hit; only the cell is recorded, not the offset within
									// it.
									if (m == value)
									{
										pos = new int[] { i, j };
										break search;
									}
								}
							}
							// After the starting row, later rows are scanned from their first
							// column.
							j = 0;
						}
					}
				}
				else
				{
					// case insensitive, searching downwards
					byte[] s = searchQuery.toLowerCase().getBytes();
					int[] p = CsvTable.prefixTable(s);
					int value = s.length;
					int i = searchPosition[0];
					int j = searchPosition[1];
					if (i >= 0)
					{
						for (int r = data.rows.size(); i < r; i++)
						{
							byte[][] row = data.rows.get(i);
							for (; j < data.columnCount; j++)
							{
								byte[] t = row[j];
								if (t.length == 0)
									continue;
								// Each cell is lowercased before the scan; the query was
								// lowercased with String.toLowerCase, so case folding is only
								// equal for characters both methods treat the same way.
								t = CsvTable.toLowerAscii(t);
								int m = 0;
								for (int k = 0; k < t.length; k++)
								{
									while (m > 0 && s[m] != t[k])
										m = p[m - 1];
									if (s[m] == t[k])
										m++;
									if (m == value)
									{
										pos = new int[] { i, j };
										break search;
									}
								}
							}
							j = 0;
						}
					}
				}
			}
			else
			{
				if (caseSensitive)
				{
					/*
					 * Scrolling upwards, i.e. to find a match
					 * that occurs "before" the current position
					 */
					byte[] s = searchQuery.getBytes();
					int[] p = CsvTable.prefixTable(s);
					int value = s.length;
					int i = searchPosition[0];
					int j = searchPosition[1];
					if (i >= 0)
					{
						// Rows are visited from the start row up to row 0, and within each row
						// from the start column leftwards.
						for (; i >= 0; i--)
						{
							byte[][] row = data.rows.get(i);
							for (; j >= 0; j--)
							{
								byte[] t = row[j];
								if (t.length == 0)
									continue;
								int m = 0;
								for (int k = 0; k < t.length; k++)
								{
									while (m > 0 && s[m] != t[k])
										m = p[m - 1];
									if (s[m] == t[k])
										m++;
									if (m == value)
									{
										pos = new int[] { i, j };
										break search;
									}
								}
							}
							// After the starting row, earlier rows are scanned from their last
							// column.
							j = data.columnCount - 1;
						}
					}
				}
				else
				{
					// case insensitive, searching upwards
					byte[] s = searchQuery.toLowerCase().getBytes();
					int[] p = CsvTable.prefixTable(s);
					int value = s.length;
					int i = searchPosition[0];
					int j = searchPosition[1];
					if (i >= 0)
					{
						for (; i >= 0; i--)
						{
							byte[][] row = data.rows.get(i);
							for (; j >= 0; j--)
							{
								byte[] t = row[j];
								if (t.length == 0)
									continue;
								t = CsvTable.toLowerAscii(t);
								int m = 0;
								for (int k = 0; k < t.length; k++)
								{
									while (m > 0 && s[m] != t[k])
										m = p[m - 1];
									if (s[m] == t[k])
										m++;
									if (m == value)
									{
										pos = new int[] { i, j };
										break search;
									}
								}
							}
							j = data.columnCount - 1;
						}
					}
				}
			}
		}
		// The result replaces the array object, so any other field that shared the old array keeps
		// the old values.
		searchPosition = pos;
		if (searchPosition[0] != -1)
		{
			int scrollXPosition = 0;
			/*
			 * Before the list view gets scrolled, update its adapter filter
			 * so that it's able to reflect the result of find operation
			 */
			adapter.setFilter(searchQuery);
			updateVisibleRange();
			// Horizontal offset of the hit: the widths of all columns left of it plus one pixel
			// per gap, less one. Example: widths 100 and 120 with a hit in column 2 give 100 + 120
			// + 2 - 1 = 221.
			for (int i = 0; i < searchPosition[1]; i++)
				scrollXPosition += data.columnWidths[i];
			scrollXPosition += searchPosition[1] - 1;
			horizontalScroll.smoothScrollTo(scrollXPosition, 0);
			listView.clearFocus();
			listView.requestFocusFromTouch();
			// Posted so the re-attach and selection run after the current event has been handled.
			listView.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Detaching and re-attaching the adapter makes the list rebuild its rows so
					// the new filter and highlight are used.
					listView.setAdapter(null);
					listView.setAdapter(adapter);
					listView.setSelectionFromTop(searchPosition[0], 0);
					/*
					 * Now find the row object from the ListView
					 * of interest, and set the background resource of
					 * the cell at [row, col] to reflect a match
					 */
					CsvAdapter csv = adapter;
					int row = searchPosition[0];
					int col = searchPosition[1];
					if (col < csv.table.columnCount)
					{
						csv.highlightRow = row;
						csv.highlightColumn = col;
						// Bounded by the smaller of the adapter's row-view count and the table
						// size so neither list is read past its end.
						int flength = csv.rows.size();
						if (csv.table.rows.size() < flength)
							flength = csv.table.rows.size();
						for (int i = 0; i < flength; i++)
							if ((csv.holders.get(i).row == row))
							{
								CustomLinearLayout rv = csv.rows.get(i);
								if (rv != null)
								{
									((CsvAdapter.ViewHolder) rv.getTag()).cells[col]
											.setBackgroundResource(csv.focusBackground);
									// Only the first on-screen row view showing the matched data
									// row is marked.
									return;
								}
							}
					}

				}
			});
		}
		// A finished search means the list position now comes from the search, not the user.
		userScrolling = false;
	}

	/**
	 * Persists the new size, clears every sort arrow (shrinking those columns back by the arrow
	 * allowance, not below minColumnWidth), re-measures charWidth and then re-applies the width
	 * mode at the new size.
	 */
	private void setFontSize(int size)
	{
		SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(getString(R.string.font_size), size);
		editor.commit();
		TextView columnHeader = null;
		// This loop runs before charWidth is re-measured, so the 3-character allowance removed is
		// measured at the old font size.
		for (int i = 0, c = data.columnCount; i < c; i++)
		{
			columnHeader = (TextView) headerLayout.getChildAt(i);
			columnHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			if (data.cursorIndices[i] != 0)
			{
				/* reset the sort indicator */
				data.cursorIndices[i] = 0;
				data.columnWidths[i] -= 3 * charWidth;
				if (data.columnWidths[i] < minColumnWidth)
					data.columnWidths[i] = minColumnWidth;
				columnHeader.setWidth(data.columnWidths[i]);
				/* Custom check to set the column header caption */
				columnHeader.setText(headingsPresent ? data.headers.get(i) : data.columnNames
						.get(i));
			}
		}
		/* cache the character width for the new font size */
		charWidth = (int) columnHeader.getPaint().measureText("T");
		updateVisibleRange();
		adapter.setTextSize(size);
		fontSize = size;
		applyColumnWidthMode();
	}

	/**
	 * Called from onDestroy and on load failure; setting listView to null is what
	 * FileLoadTask.onPostExecute checks to detect that the activity is already gone.
	 */
	private void releaseResources()
	{
		if (adapter != null)
		{
			this.adapter.release();
			this.adapter = null;
		}
		this.listView = null;
		this.horizontalScroll = null;
		this.data = null;
	}

	/**
	 * Tells the adapter to treat all columns as in view, then sets layoutPending so repeated calls
	 * do nothing until refreshVisibleColumns narrows the range again.
	 */
	private void updateVisibleRange()
	{
		if (layoutPending)
			return;
		adapter.setHighlight(new int[] { 0, data.columnCount - 1 });
		layoutPending = true;
	}

	/*
	 * Persists the column width mode and applies it
	 */
	private void applyColumnWidthMode()
	{
		SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(getString(R.string.column_widths), columnWidthMode);
		editor.commit();
		updateVisibleRange();
		// Persisted before it is applied, so the mode chosen survives a restart even while a
		// background 'max' computation is still running.
		switch (columnWidthMode)
		{
			case 1:
				applyMinWidths();
				break;
			case 2:
				applyDefaultWidths();
				break;
			case 3:
			{
				if (maxByteLengths == null)
				{
					/*
					 * This is an expensive operation, only execute it off the
					 * UI thread if it has not yet been cached
					 */
					new ColumnWidthTask().execute();
				}
				else
				{
					// Only the header arithmetic is redone here; the byte lengths come from the
					// cache.
					computeColumnWidths();
					int numberOfColumns = data.columnCount;
					/* Prevent touch events from being intercepted by ListView instance */
					horizontalScroll.requestDisallowInterceptTouchEvent(true);
					for (int i = 0; i < numberOfColumns; i++)
					{
						((TextView) headerLayout.getChildAt(i)).setWidth(headerWidths[i]);
						data.columnWidths[i] = headerWidths[i];
					}
					adapter.setColumnWidths();
				}
				break;
			}
			default:
				applyDefaultWidths();
				break;
		}
	}

	/**
	 * Clears the latch set by updateVisibleRange and hands the adapter the columns that are
	 * actually in view.
	 */
	private void refreshVisibleColumns()
	{
		layoutPending = false;
		Rect hitBox = new Rect();
		horizontalScroll.getHitRect(hitBox);
		visibleRange = getVisibleColumnRange();
		adapter.setHighlight(visibleRange);
	}

	/*
	 * Returns the left/right padding on each cell;
	 */
	private int getCellPadding()
	{
		// Ten density-independent pixels rounded to the nearest pixel: density 2.0 gives 20.5,
		// truncated to 20; density 1.5 gives 15.5, truncated to 15.
		return (int) (10 * density + 0.5f);
	}

	/**
	 * Sets every column, sorted or not, to the "..." width and clears any sort arrow so no caption
	 * keeps an arrow it has no room for.
	 */
	private void applyMinWidths()
	{
		TextView hdr = (TextView) headerLayout.getChildAt(0);
		int totalPadding = hdr.getPaddingLeft() + hdr.getPaddingRight();
		Rect textBounds = new Rect();
		hdr.getPaint().getTextBounds("...", 0, "...".length(), textBounds);
		minColumnWidth = totalPadding + textBounds.width();
		TextView columnHeader = null;
		for (int c = data.columnCount, i = 0; i < c; i++)
		{
			columnHeader = (TextView) headerLayout.getChildAt(i);
			/* Reset this column to original contents */
			if (data.cursorIndices[i] != 0)
			{
				data.cursorIndices[i] = 0;
				columnHeader
						.setText(headingsPresent ? data.headers.get(i) : data.columnNames.get(i));
			}
			columnHeader.setWidth(minColumnWidth);
			data.columnWidths[i] = minColumnWidth;
		}
		this.adapter.setColumnWidths();
	}

	/*
	 * Sets each column's width to fit its header text
	 */
	private void applyDefaultWidths()
	{
		// The first header is used for padding and font measurements, which assumes at least one
		// column exists.
		TextView hdr = (TextView) headerLayout.getChildAt(0);
		int totalPadding = hdr.getPaddingLeft() + hdr.getPaddingRight();
		Rect textBounds = new Rect();
		hdr.getPaint().getTextBounds("...", 0, "...".length(), textBounds);
		minColumnWidth = totalPadding + textBounds.width();
		int c = data.columnCount;
		String text;
		TextView columnHeader;
		if (headingsPresent)
		{
			for (int i = 0; i < c; i++)
			{
				columnHeader = (TextView) headerLayout.getChildAt(i);
				text = data.headers.get(i);
				/* If this column has been tapped, reset contents */
				if (data.cursorIndices[i] != 0)
				{
					data.cursorIndices[i] = 0;
					columnHeader.setText(text);
				}
				int hdrWidth = (int) columnHeader.getPaint().measureText(text) + totalPadding;
				if (hdrWidth < minColumnWidth)
				{
					columnHeader.setWidth(minColumnWidth);
					data.columnWidths[i] = minColumnWidth;
				}
				else
				{
					columnHeader.setWidth(hdrWidth);
					data.columnWidths[i] = hdrWidth;
				}
			}
		}
		else
		{
			// Generated column names get three extra "T" widths, as buildHeaderViews gives them,
			// and are not raised to minColumnWidth.
			int allowance = (int) hdr.getPaint().measureText("T");
			for (int i = 0; i < c; i++)
			{
				columnHeader = (TextView) headerLayout.getChildAt(i);
				text = data.columnNames.get(i);
				/* If this column has been tapped, reset contents */
				if (data.cursorIndices[i] != 0)
				{
					data.cursorIndices[i] = 0;
					columnHeader.setText(text);
				}
				// Example: "AB" measuring 16 px with 40 px padding and an 8 px "T" gives 16 + 40 +
				// 24 = 80 px.
				int hdrWidth = (int) columnHeader.getPaint().measureText(text) + totalPadding + 3 * allowance;
				columnHeader.setWidth(hdrWidth);
				data.columnWidths[i] = hdrWidth;
			}
		}
		this.adapter.setColumnWidths();
	}

	/**
	 * Estimates the 'max' width of each column as a character count times the "T" width plus
	 * padding, for both the caption and the longest cell, and keeps the larger. It can run on a
	 * background thread through ColumnWidthTask.
	 */
	private void computeColumnWidths()
	{
		TextView hdr = (TextView) headerLayout.getChildAt(0);
		int totalPadding = hdr.getPaddingLeft() + hdr.getPaddingRight();

		int c = data.columnCount;
		/*
		 * The array which stores the maximum byte length of each
		 * column in the data set is lazy-loaded, not created until
		 * first needed. If any cell width mode other than
		 * 'max' is desired, the field is never instantiated
		 */
		if (maxByteLengths == null)
		{
			int r = data.rows.size();
			maxByteLengths = new int[c];
			columnLengths = new int[c];
			columnWidthCache = new int[c];
			headerWidths = new int[c];
			for (int rowCount = 0; rowCount < r; rowCount++)
			{
				byte[][] readLine = data.rows.get(rowCount);
				for (int columnCount = 0; columnCount < c; columnCount++)
				{
					// Lengths are in bytes, so a cell whose characters take several bytes each is
					// counted as that many characters wide.
					if (readLine[columnCount].length > (maxByteLengths[columnCount]))
						maxByteLengths[columnCount] = readLine[columnCount].length;
				}
			}
		}
		int cellWidth;
		int hdrWidth;
		int contentWidth;
		int allowance = (int) hdr.getPaint().measureText("T");
		if (headingsPresent)
		{
			for (int i = 0; i < c; i++)
			{
				// Header estimates use the caption's character count, not its measured width as
				// applyDefaultWidths does.
				hdrWidth = (data.headers.get(i).length() * allowance) + totalPadding;
				this.headerWidths[i] = hdrWidth;
			}
		}
		else
		{
			for (int i = 0; i < c; i++)
			{
				hdrWidth = (data.columnNames.get(i).length() * allowance) + totalPadding;
				this.headerWidths[i] = hdrWidth;
			}
		}
		for (int i = 0; i < c; i++)
		{
			// Example: a longest cell of 12 bytes, an 8 px "T" and 40 px padding give 136 px; with
			// a 100 px caption estimate the column gets 136 px.
			contentWidth = (maxByteLengths[i] * allowance) + totalPadding;
			cellWidth = Math.max(contentWidth, headerWidths[i]);
			headerWidths[i] = cellWidth;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int newOrientation = newConfig.orientation;
		// Each orientation branch does the same thing: with fast scrolling on, every column is
		// treated as visible again and the rows are rebound for the new width.
		if (newOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (fastScroll && dataLoaded)
			{
				updateVisibleRange();
				this.adapter.notifyDataSetChanged();
			}
		}
		else if (newOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (fastScroll && dataLoaded)
			{
				updateVisibleRange();
				this.adapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (fastScroll && dataLoaded)
			{
				updateVisibleRange();
				this.adapter.notifyDataSetChanged();
			}
		}
		// Re-syncs the menu check marks after the configuration change.
		onPrepareOptionsMenu(optionsMenu);

	}

	/*
	 * Detects the file's encoding and parses it; failures leave data
	 * unset, which is reported once loading finishes
	 */
	private void loadData()
	{
		try
		{
			// A null scheme makes the switch throw; the catch below then leaves data unset and the
			// load is reported as failed.
			String scheme = getIntent().getScheme();
			ContentResolver resolver = getContentResolver();
			switch (scheme)
			{
				case "content":
				{
					// The encoding is detected on one stream and the parse reads from a second,
					// freshly opened one, since the first has already been read from and closed.
					InputStream stream = resolver.openInputStream(getIntent().getData());
					fileEncoding = FileUtils.detectEncoding(stream, context);
					stream.close();
					InputStream dataStream = resolver.openInputStream(getIntent().getData());
					data = new CsvTable(dataStream, headingsPresent, fileEncoding);
					dataStream.close();
					return;
				}
				case "http":
				case "ftp":
				case "smb":
				{
					InputStream stream = new URL(getIntent().getData().toString()).openConnection()
							.getInputStream();
					fileEncoding = FileUtils.detectEncoding(stream, context);
					stream.close();
					InputStream dataStream = new URL(getIntent().getData().toString()).openConnection()
							.getInputStream();
					data = new CsvTable(dataStream, headingsPresent, fileEncoding);
					dataStream.close();
					return;
				}
				case "file":
				default:
				{
					InputStream stream = resolver.openInputStream(getIntent().getData());
					fileEncoding = FileUtils.detectEncoding(stream, context);
					stream.close();
					InputStream dataStream = resolver.openInputStream(getIntent().getData());
					data = new CsvTable(dataStream, headingsPresent, fileEncoding);
					dataStream.close();
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Puts the opened file at the top of the persisted list of
	 * recent files, which holds at most 10 entries
	 */
	private void updateRecentFiles()
	{
		SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		String[] recentFiles = FileUtils.loadStringArray(context.getString(R.string.recent_file), preferences);
		boolean found = false;
		// Paths are compared as absolute paths of the file resolved in FileLoadTask.onPreExecute.
		for (int i = 0; i < recentFiles.length; i++)
		{
			if (!recentFiles[i].equals(file.getAbsolutePath()))
				continue;
			/* Already listed: move it to the top */
			if (i > 0)
			{
				// The reordered list has the match first, then the other entries in their old
				// order. Example: [a, b, c] with c opened becomes [c, a, b].
				String[] reordered = new String[10];
				reordered[0] = recentFiles[i];
				int k = 1;
				for (int j = 0; j < recentFiles.length; j++)
				{
					if (!recentFiles[j].equals(recentFiles[i]))
					{
						reordered[k] = recentFiles[j];
						k++;
					}
				}
				FileUtils.saveStringArray(reordered, context.getString(R.string.recent_file), preferences);
			}
			found = true;
			break;
		}
		if (!found)
		{
			// A full list is shifted down by one in place, so the last (oldest) entry falls off
			// and the new path goes in slot 0.
			if (recentFiles.length == 10)
			{
				/* List is full: drop the oldest entry */
				System.arraycopy(recentFiles, 0, recentFiles, 1, 9);
				recentFiles[0] = file.getAbsolutePath();
				FileUtils.saveStringArray(recentFiles, context.getString(R.string.recent_file), preferences);
				return;
			}
			// Otherwise the list grows by one with the new path in front, e.g. [a, b] becomes
			// [new, a, b].
			String[] updated = new String[recentFiles.length + 1];
			if (recentFiles.length > 0)
				System.arraycopy(recentFiles, 0, updated, 1, recentFiles.length);
			updated[0] = file.getAbsolutePath();
			FileUtils.saveStringArray(updated, context.getString(R.string.recent_file), preferences);
		}
	}

	/*
	 * Ask user for confirmation or exercise of choice
	 * on a certain actions
	 * Possible values of reason: 1=enable fast scrolling, 2=rating prompt
	 */
	public final void showPromptDialog(final int reason)
	{
		// Both dialogs are themed through this wrapper rather than the activity's own theme.
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,
				R.style.AlertDialogTheme);

		switch (reason)
		{
			case 1:
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
				alertDialogBuilder.setIcon(R.drawable.ic_dialog_info).setTitle("Fast Vertical Scrolling");

				// set dialog message
				alertDialogBuilder
						.setMessage(getString(R.string.fast_scroll_msg))
						.setPositiveButton("Enable", new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								// Enabling stores the flag and attaches the horizontal scroll
								// listener, which is what makes horizontal scrolls update the
								// visible column range.
								fastScroll = true;
								SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
										MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean(getString(R.string.fast_vertical_scroll), fastScroll);
								editor.commit();
								horizontalScroll.setOnScrollChangedListener(scrollChangedListener);

								showToast(
										getString(R.string.fast_scroll_enabled_msg), Gravity.CENTER_VERTICAL, 0);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								fastScroll = false;
								SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
										MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean(getString(R.string.fast_vertical_scroll), fastScroll);
								editor.commit();

								showToast(
										getString(R.string.fast_scroll_cancelled_msg), Gravity.CENTER_VERTICAL, 0);
							}
						});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
				break;
			case 2: /* display rating prompt if conditions are met */
			{
				SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
				/*
				 * The user asked never to be prompted for a rating
				 */
				if (settings.getBoolean(context.getString(R.string.never_ask_for_rating), false))
					return;

				SharedPreferences.Editor editor = settings.edit();

				/*
				 * Increment launch counter
				 */
				long launch_count = settings.getLong(context.getString(R.string.app_launch_count), 0) + 1;
				// The counter is raised on each call with reason 2, which happens once per
				// successful file load.
				editor.putLong(context.getString(R.string.app_launch_count), launch_count);

				/*
				 * Save the first launch date if this is the actual first launch
				 */
				Long date_firstLaunch = settings
						.getLong(context.getString(R.string.app_1st_launch_date), 0);
				// A stored value of 0 means no first-launch date has been saved yet.
				if (date_firstLaunch == 0)
				{
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong(context.getString(R.string.app_1st_launch_date),
							date_firstLaunch);
				}

				/*
				 * Write it all and flush-commit to file
				 */
				editor.commit();

				/*
				 * After 3 days and 7+ launches, ask for rating
				 */
				if (launch_count >= 7 && System.currentTimeMillis() >= date_firstLaunch + (259200000))
				{
					// Reached with at least 7 loads and 259200000 ms (3 × 24 × 60 × 60 × 1000)
					// since the stored first-launch date.
					new AlertDialog.Builder(ctw)
							.setCancelable(true)
							.setIcon(R.mipmap.ic_launcher)
							.setTitle(
									context.getString(R.string.rate) + context.getString(R.string.app_name))
							.setMessage(
									context.getString(R.string.if_you_find)
											+ context.getString(R.string.app_name)
											+ context.getString(R.string.rate_this_app))
							.setPositiveButton(
									context.getString(R.string.rate)
											+ context.getString(R.string.app_name),
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Choosing to rate also stops any future prompt.
											SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name),
													MODE_PRIVATE)
													.edit();
											editor.putBoolean(
													context.getString(R.string.never_ask_for_rating),
													true);
											editor.commit();

											try
											{
												context.startActivity(new Intent(Intent.ACTION_VIEW,
														Uri.parse(context.getString(R.string.google_play_store_market)
																+ context.getPackageName())));
												new Handler().postDelayed(
														new Runnable()
														{
															@Override
															public void run()
															{
																showToast(
																		context.getString(R.string.look_for_rate_this_app),
																		Gravity.CENTER_VERTICAL, 0);
															}
														}, 10000L);
											}
											catch (ActivityNotFoundException anf)
											{
												/* No app available to open the store link */
											}
										}
									})
							.setNegativeButton(
									context.getString(R.string.remind_me_later),
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name),
													MODE_PRIVATE)
													.edit();
											// "Remind me later" restarts the clock and sets the
											// count to 4, so the prompt comes back after three
											// more loads (5, 6, 7) and another three days.
											Long date_firstLaunch = System.currentTimeMillis();
											editor.putLong(
													context.getString(R.string.app_1st_launch_date),
													date_firstLaunch);
											editor.putLong(
													context.getString(R.string.app_launch_count),
													4L);
											editor.commit();
										}
									})
							.setNeutralButton(
									context.getString(R.string.never_ask_again),
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name),
													MODE_PRIVATE)
													.edit();
											editor.putBoolean(
													context.getString(R.string.never_ask_for_rating),
													true);
											editor.commit();
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									// Dismissing the dialog is treated like "remind me later".
									SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name),
											MODE_PRIVATE)
											.edit();
									Long date_firstLaunch = System.currentTimeMillis();
									editor.putLong(
											context.getString(R.string.app_1st_launch_date),
											date_firstLaunch);
									editor.putLong(
											context.getString(R.string.app_launch_count),
											4L);
									editor.commit();
								}
							}).show();
				}
			}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		releaseResources();

		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Header touch handler: DOWN marks the header pressed, MOVE resizes it, and UP either
		// sorts (a press of at most 170 ms) or keeps the dragged width. Every path returns true,
		// so the header keeps receiving the rest of the gesture.
		int action = event.getAction();
		TextView hdr = (TextView) v;
		/*
		 * The minimum column width is the width of "..." plus
		 * the cell's left and right padding
		 */
		int totalPadding = hdr.getPaddingLeft() + hdr.getPaddingRight();
		Rect textBounds = new Rect();
		hdr.getPaint().getTextBounds("...", 0, "...".length(), textBounds);
		// Re-measured on each touch because the font size, and so the width of "...", can change.
		minColumnWidth = totalPadding + textBounds.width();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				/* stop the scrolling ListView first, if needed */
				if (scrollState == 99)
				{
					// A synthetic cancel event stops a list that is still scrolling before the
					// header takes the gesture.
					listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
					}
				}
				// Recorded after the optional 50 ms pause, so the pause is not counted towards the
				// tap limit.
				touchDownTime = (new Date()).getTime();
				dragDelta = 0;
				horizontalScroll.requestDisallowInterceptTouchEvent(true);
				pressedHeader = (TextView) v;
				pressedHeader.setTextColor(context.getResources().getColor(R.color.white));
				pressedHeader.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				// Example: a finger at raw X 300 on a header whose left edge is at 200 gives an
				// offset of 100.
				touchOffsetX = (int) (event.getRawX()) - pressedHeader.getLeft();
				return true;
			case MotionEvent.ACTION_MOVE:
			{
				// With that offset, moving the finger to raw X 340 while the left edge stays at
				// 200 gives 340 - 200 - 100 = 40, so the column is previewed 40 px wider; a change
				// that would go below minColumnWidth is ignored.
				int delta = (int) (event.getRawX()) - pressedHeader.getLeft() - touchOffsetX;
				if (data.columnWidths[v.getId()] + delta >= minColumnWidth)
				{
					dragDelta = delta;
					pressedHeader.setWidth(data.columnWidths[v.getId()] + dragDelta);
				}
			}
				return true;
			case MotionEvent.ACTION_UP:
			{
				// cursorIndices per column: 0 unsorted, 1 ascending, 2 descending.
				int columnIndex = v.getId();
				int cursorPosition = data.cursorIndices[columnIndex];
				/* Reset all other columns */
				for (int i = 0, c = data.columnCount; i < c; i++)
					if (i != columnIndex && data.cursorIndices[i] != 0)
					{
						data.cursorIndices[i] = 0;
						/*
						 * Was earlier widened on tap; now reset, keeping
						 * at least the minimum width
						 */
						data.columnWidths[i] -= 3 * charWidth;
						if (data.columnWidths[i] < minColumnWidth)
							data.columnWidths[i] = minColumnWidth;
						// Other sorted columns have their values reset, but only the previously
						// pressed header view is re-labelled and resized here.
						if (lastHeader != null)
						{
							lastHeader.setWidth(data.columnWidths[i]);
							lastHeader
									.setText(this.headingsPresent ? data.headers.get(i)
											: data.columnNames.get(i));
						}
					}
				// A press of at most 170 ms counts as a tap; a longer one keeps the width from the
				// drag instead of sorting.
				if ((new Date()).getTime() - touchDownTime <= 170)
				{
					/* Event interpreted as single tap/click */
					if (cursorPosition == 0)
					{
						/* first tap, sort ascending */
						data.cursorIndices[columnIndex] = 1;
						/*
						 * Widen the column to make room for the sort arrow
						 */
						data.columnWidths[columnIndex] += 3 * charWidth;
						pressedHeader.setWidth(data.columnWidths[columnIndex]);
						hdr
								.setText(this.headingsPresent ? getString(R.string.unicode_up_arrow)
										+ data.headers.get(columnIndex) : getString(R.string.unicode_up_arrow)
										+ data.columnNames.get(columnIndex));
					}
					else if (cursorPosition == 2)
					{
						/* toggle between asc-desc order */
						data.cursorIndices[columnIndex] = 1;
						hdr
								.setText(this.headingsPresent ? getString(R.string.unicode_up_arrow)
										+ data.headers.get(columnIndex) : getString(R.string.unicode_up_arrow)
										+ data.columnNames.get(columnIndex));
					}
					else
					{
						/* toggle between asc-desc order */
						data.cursorIndices[columnIndex] = 2;
						hdr
								.setText(this.headingsPresent ? getString(R.string.unicode_dn_arrow)
										+ data.headers.get(columnIndex) : getString(R.string.unicode_dn_arrow)
										+ data.columnNames.get(columnIndex));
					}
					// Chosen from the value just stored, so a first tap and a tap on a descending
					// column both sort ascending.
					Comparator<byte[][]> comparator = null;
					if (data.cursorIndices[columnIndex] == 1)
						comparator = new CsvTable.AscendingComparator(data, columnIndex);
					else
						comparator = new CsvTable.DescendingComparator(data, columnIndex);
					// Sorts data.rows in place, so the adapter and the search both see the new
					// order at once.
					Collections.sort(data.rows, comparator);
					/*
					 * Display a toast message now, indicating sorting and its order
					 */
					lastToast = showToast(
							(data.cursorIndices[columnIndex] == 1 ? (this.headingsPresent ? getString(R.string.sorted_in_asc_order)
									+ "  " + data.headers.get(columnIndex)
									: getString(R.string.sorted_in_asc_order) + "  "
											+ data.columnNames.get(columnIndex))
									: (this.headingsPresent ? getString(R.string.sorted_in_desc_order)
											+ "  " + data.headers.get(columnIndex)
											: getString(R.string.sorted_in_desc_order) + "  "
													+ data.columnNames.get(columnIndex))), Gravity.CENTER_VERTICAL, 0);
					// Row order changed, so any search highlight and stored filter are cleared.
					if (this.searchQuery != null && searchQuery.length() > 0)
					{
						/*
						 * Existing filtering context needs reset
						 */
						this.searchText.setText("");
						adapter.setFilter("");
						adapter.refresh();
					}
				}
				else
				{
					/* Event interpreted as click-drag */
					data.columnWidths[columnIndex] += dragDelta;
				}
				// Remembered so the next tap on another header can restore this one's caption and
				// width.
				lastHeader = pressedHeader;
				pressedHeader.setTextColor(Color.BLACK);
				pressedHeader.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
				// Pushes the updated widths to the adapter and rebinds the rows so the cells line
				// up with the header.
				adapter.setColumnWidths();
				this.adapter.notifyDataSetChanged();
				// Gives touch interception back to the scroll view once the gesture ends.
				horizontalScroll.requestDisallowInterceptTouchEvent(false);
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu_csvactivity, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Keeps the menu for onConfigurationChanged and syncs every check mark with the current
		// fields.
		this.optionsMenu = menu;
		focusedView = getCurrentFocus();
		MenuItem fastScrollOption = menu.findItem(R.id.enableFastScroll);
		fastScrollOption.setChecked(fastScroll);
		MenuItem caseSensitiveOption = menu.findItem(R.id.enableCaseSensitiveSearch);
		caseSensitiveOption.setChecked(caseSensitive);
		SubMenu cellWidthSubMenu = menu.findItem(R.id.actionSetCellWidth).getSubMenu();
		int selectedItemId;
		switch (columnWidthMode)
		{
			case 1:
				selectedItemId = R.id.cellMinWidthSubMenuItem;
				break;
			case 3:
				selectedItemId = R.id.cellMaxWidthSubMenuItem;
				break;
			default: /* case 2: included */
				selectedItemId = R.id.cellDefWidthSubMenuItem;
		}
		MenuItem selectedSubMenuItem = cellWidthSubMenu.findItem(selectedItemId);
		selectedSubMenuItem.setChecked(true);
		SubMenu fontSizeSubMenu = menu.findItem(R.id.actionSetFontSize).getSubMenu();
		// Only 11, 18 and 26 have their own items; any other size shows as normal.
		switch (fontSize)
		{
			case 11:
				selectedItemId = R.id.fontSmallSubMenuItem;
				break;
			case 18:
				selectedItemId = R.id.fontLargeSubMenuItem;
				break;
			case 26:
				selectedItemId = R.id.fontHugeSubMenuItem;
				break;
			default: /* case 14: and default included */
				selectedItemId = R.id.fontNormalSubMenuItem;
		}
		selectedSubMenuItem = fontSizeSubMenu.findItem(selectedItemId);
		selectedSubMenuItem.setChecked(true);
		MenuItem hasHeadings = menu.findItem(R.id.fileColumnHeadings);
		hasHeadings.setChecked(headingsPresent);
		MenuItem shadeRowsOption = menu.findItem(R.id.shadeAlternateRows);
		shadeRowsOption.setChecked(shadeRows);
		return true;
	}

	Menu optionsMenu;
	/**
	 * Leftmost and rightmost column indices currently in view, as set by refreshVisibleColumns.
	 */
	int[] visibleRange = new int[] { 0, 0 };
	View focusedView;
	/* For CSV search options */
	LinearLayout searchLayout;

	/**
	 * Resolved in FileLoadTask.onPreExecute; null when the path could not be resolved, which skips
	 * loading.
	 */
	File file;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String info;
		// Menu choices are ignored until a file is loaded.
		if (!dataLoaded)
			return true;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.cellMaxWidthSubMenuItem:
				columnWidthMode = 3;
				// The 'max' and 'min' items break out of the switch so the shared tail applies the
				// mode and checks the item.
				break;
			case R.id.cellMinWidthSubMenuItem:
				columnWidthMode = 1;
				break;
			case R.id.cellDefWidthSubMenuItem:
				columnWidthMode = 2;
				// 'default' applies and returns directly, without reaching the shared tail.
				applyColumnWidthMode();
				item.setChecked(true);
				return true;
			case R.id.fontSmallSubMenuItem:
				item.setChecked(true);
				// setFontSize already ends by applying the current width mode.
				setFontSize(11);
				applyColumnWidthMode();
				return true;
			case R.id.fontNormalSubMenuItem:
				item.setChecked(true);
				setFontSize(14);
				applyColumnWidthMode();
				return true;
			case R.id.fontLargeSubMenuItem:
				item.setChecked(true);
				setFontSize(18);
				applyColumnWidthMode();
				return true;
			case R.id.fontHugeSubMenuItem:
				item.setChecked(true);
				setFontSize(26);
				applyColumnWidthMode();
				return true;
			case R.id.actionScrollTop:
			{
				this.listView.clearFocus();
				this.listView.requestFocusFromTouch();
				listView.setSelection(0);
				// The list has moved, so the next search press starts from the first visible row
				// instead of the last hit.
				lastMatchPosition[0] = -1;
				return true;
			}
			case R.id.actionScrollBottom:
			{
				listView.clearFocus();
				listView.requestFocusFromTouch();

				listView.setSelection(listView.getCount() - 1);
				lastMatchPosition[0] = -1;
				return true;
			}
			case R.id.shadeAlternateRows:
			{
				// isChecked still holds the old state when the item is selected, so the new state
				// is its negation.
				boolean menuChecked = !item.isChecked();
				this.shadeRows = menuChecked;
				SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.shade_alternate_rows), shadeRows);
				editor.commit();

				this.adapter.setAlternateShading(menuChecked);
				return true;
			}
			case R.id.fileColumnHeadings:
			{
				// New heading state is the negation of the menu item's current check mark.
				headingsPresent = !item.isChecked();
				SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.headings_present), headingsPresent);
				editor.commit();

				if (headingsPresent)
				{
					int numColumns = data.columnCount;
					for (int i = 0; i < numColumns; i++)
					{
						((TextView) headerLayout.getChildAt(i))
								.setText(this.data.headers.get(i));
					}
					// Remove the first record whose values all match the headers
					byte[][] row = new byte[numColumns][];
					boolean redundant;
					int flength = this.data.rows.size();
					byte[] value;
					// Only the first row whose every cell equals its heading is removed; this is
					// the header row inserted when headings were turned off.
					for (int i = 0; i < flength; i++)
					{
						row = this.data.rows.get(i);
						redundant = true;
						for (int j = 0; j < numColumns; j++)
						{
							value = row[j];
							if (!(new String(value).equals(this.data.headers.get(j))))
							{
								redundant = false;
								break;
							}
						}
						if (redundant == true)
						{
							// Removing then breaking out keeps the loop from running on with a
							// stale length.
							this.data.rows.remove(i);
							break;
						}
					}
				}
				else
				{ // first insert the header into the rows
					int totalColumns = this.data.columnCount;
					byte[][] headers = new byte[totalColumns][];
					int colindex;
					for (colindex = 0; colindex < totalColumns; colindex++)
					{
						headers[colindex] = data.headers.get(colindex).getBytes();
					}

					// Turning headings off puts them back as the first data row so no record is
					// lost.
					this.data.rows.add(0, headers);
					// Once the headers are inserted as a row, label the header columns A, B, ...
					String heading;
					StringBuilder appender = new StringBuilder();
					int columnIndex, r;
					for (colindex = 0; colindex < totalColumns; colindex++)
					{
						r = colindex;
						// Convert the column index to letters (A..Z, AA, AB, ...), built in reverse
						while (r >= 0)
						{
							// Column index to letters in base 26 with no zero digit, built least
							// significant letter first. Example: 27 gives 27 % 26 = 1 ("B"), then
							// r = 27 / 26 - 1 = 0 gives "A", then r = -1 stops; reversed this is
							// "AB". 26 gives "AA", 25 gives "Z".
							columnIndex = (r) % 26;
							appender.append((char) (65 + columnIndex));
							r = (r / 26) - 1;
						}
						heading = appender.reverse().toString();
						((TextView) headerLayout.getChildAt(colindex)).setText(heading);
						appender = new StringBuilder();
					}
				}
				// The row set changed, so the search box, filter and widths are reset.
				this.searchText.setText("");
				adapter.setFilter("");
				adapter.refresh();
				applyColumnWidthMode();
				return true;
			}
			case R.id.enableFastScroll:
			{
				// Enabling goes through the confirmation dialog, whose buttons store the choice;
				// only disabling happens here directly.
				if (!fastScroll)
				{
					/* Ask for confirmation before enabling */
					showPromptDialog(1);
					return true;
				}
				fastScroll = false;
				SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.fast_vertical_scroll), false);
				editor.commit();
				// Detaching the listener stops horizontal scrolls from changing the adapter's
				// visible column range.
				horizontalScroll.setOnScrollChangedListener(null);
				adapter.refresh();
				updateVisibleRange();
				listView.invalidate();
				info = getString(R.string.fast_scroll_disabled_msg);
				showToast(info, Gravity.CENTER_VERTICAL, 0);
				return true;
			}
			case R.id.enableCaseSensitiveSearch:
			{
				boolean checked = !item.isChecked();
				this.caseSensitive = checked;
				SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.case_sensitive_search), caseSensitive);
				editor.commit();
				// The adapter keeps its own copy of the flag for its own matching.
				this.adapter.caseSensitive = checked;
				this.adapter.refresh();
				/*
				 * Re-run last query if there's any, with new case-sensitivity
				 */
				if (this.searchQuery != null && searchQuery.length() != 0)
				{
					adapter.setFilter(searchQuery);
					// The query is re-run from the top-left cell, not from the last hit.
					this.searchPosition = new int[] { 0, 0 };
					findMatch(1);
					this.lastMatchPosition = searchPosition;
					if (lastMatchPosition[0] == -1)
					{
						adapter.setFilter(null);
						this.adapter.refresh();
						info = context.getString(R.string.string_not_found);
						showToast(info, Gravity.CENTER_VERTICAL, 0);
						return true;
					}
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
		// Only reached by the 'max' and 'min' width items.
		applyColumnWidthMode();
		item.setChecked(true);
		return true;
	}

	@Override
	public void onClick(View view)
	{
		/* Ignore click events if no data has been loaded */
		if (!dataLoaded)
			return;
		// Handles the search box and the up/down search buttons; the box press only brings up the
		// keyboard, the buttons run searches.
		int which = view.getId();
		String info;
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		/*
		 * Hide any soft keyboard that may be open
		 */
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		if (which == R.id.textSearch)
			focusAndShowKeyboard(searchText);
		else
		{
			int direction;
			if (which == R.id.searchDown)
			{
				// A list that is still scrolling is stopped first and the stored match is dropped,
				// since the rows on screen are no longer those around it.
				if (scrollState == 99)
				{
					lastMatchPosition[0] = -1;
					/*
					 * Stop the running scroll and wait until the list
					 * reports it is idle again
					 */
					listView.smoothScrollBy(0, 0);

					// Waits on this thread, re-checking every 100 ms, until the scroll listener
					// sets scrollState back from 99.
					do
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							// pass
						}
					} while (scrollState == 99);
					// Re-selects the first visible row so the list settles exactly at a row
					// boundary.
					listView.setSelectionFromTop(listView.getFirstVisiblePosition(), 0);
				}
				else
				{
					// A finished user scroll also makes the stored match stale.
					if (userScrolling)
						lastMatchPosition[0] = -1;
				}
				String query = searchText.getText().toString();
				// An empty box clears the filter and highlight instead of searching.
				if (query.length() == 0)
				{
					this.searchQuery = query;
					adapter.setFilter(searchQuery);
					updateVisibleRange();
					this.adapter.refresh();
					userScrolling = false;
					return;
				}
				// A new or changed query starts over from the top-left cell; the same query
				// continues from the last hit.
				if (searchQuery == null || searchQuery.length() == 0
						|| !(searchQuery).equals(query))
				{
					/*
					 * Searching all 'down' from (0,0), not assuming
					 * currently visible cell as search start position
					 */
					this.searchPosition = new int[] { 0, 0 };
					this.searchQuery = query;
					findMatch(1);
					this.lastMatchPosition = searchPosition;
					if (lastMatchPosition[0] == -1)
					{
						info = context.getString(R.string.string_not_found);
						showToast(info, Gravity.CENTER_VERTICAL, 0);
						this.listView.clearFocus();
						this.listView.requestFocusFromTouch();
						listView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								adapter.setFilter(null);
								adapter.refresh();
								listView.invalidate();
							}
						});
					}
					return;
				}
				else if (searchQuery.equals((query)))
				{
					/*
					 * Search query matched previous one, but if
					 * the listview scrolled away from the
					 * last searched/highlighted cell, then don't
					 * rely on stored search results position, instead
					 * find a match starting from the first visible
					 * row
					 */
					int columnCount = data.columnCount;
					// With no usable last hit, start at the first visible row, column -1, which
					// the increment below turns into column 0.
					if (lastMatchPosition[0] == -1)
					{
						searchPosition[0] = listView.getFirstVisiblePosition();
						searchPosition[1] = -1;
					}
					else
						searchPosition = lastMatchPosition;
					direction = 1;
					/*
					 * Step past the last match; findMatch() will do the rest
					 */
					searchPosition[1]++;
					// Stepping past the last column moves to column 0 of the next row; past the
					// last row, the search wraps.
					if (searchPosition[1] >= columnCount)
					{
						/*
						 * check if remaining rows exist down
						 */
						searchPosition[1] = 0;
						searchPosition[0]++;
						if (searchPosition[0] >= data.rows.size())
						{
							/* No more rows to search: clear the filter and restart from the top */
							info = getString(R.string.search_from_top);
							showToast(info, Gravity.CENTER_VERTICAL, 0);
							this.listView.clearFocus();
							this.listView.requestFocusFromTouch();
							listView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									adapter.setFilter(null);
									adapter.refresh();
									listView.invalidate();
								}
							});
							// Reset marker for the wrap to the top. Column -1 becomes 0 after the
							// next increment, so the top-left cell is included on the restart.
							lastMatchPosition[0] = 0;
							lastMatchPosition[1] = -1;
							return;
						}
					}
					this.listView.clearFocus();
					this.listView.requestFocusFromTouch();
					listView.setSelectionFromTop(searchPosition[0], 0);
					// searchPosition now points at the cell after the last hit, which findMatch
					// tests first.
					findMatch(direction);
					if (searchPosition[0] == -1)
					{
						/* No more matches: clear the filter and restart from the top */
						info = getString(R.string.search_from_top);
						showToast(info, Gravity.CENTER_VERTICAL, 0);
						this.listView.clearFocus();
						this.listView.requestFocusFromTouch();
						listView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								adapter.setFilter(null);
								adapter.refresh();
								listView.invalidate();
							}
						});
						// After a wrap the next press starts at (0, 0), because column -1 is
						// stepped to 0 first.
						lastMatchPosition[0] = 0;
						lastMatchPosition[1] = -1;
						return;
					}
					// The two fields now share one array, so stepping searchPosition on the next
					// press also changes lastMatchPosition.
					lastMatchPosition = searchPosition;
				}
			}
			else if (which == R.id.searchUp)
			{
				// Upward search mirrors the downward branch, walking rows towards 0 and columns
				// right to left.
				direction = -1;
				if (scrollState == 99)
				{
					lastMatchPosition[0] = -1;
					/*
					 * Stop the running scroll and wait until the list
					 * reports it is idle again
					 */
					listView.smoothScrollBy(0, 0);
					do
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							//pass
						}
					} while (scrollState == 99);
					listView.setSelectionFromTop(listView.getFirstVisiblePosition(), 0);
				}
				else
				{
					if (userScrolling)
						lastMatchPosition[0] = -1;
				}
				String query = this.searchText.getText().toString();
				if (query.length() == 0)
				{
					this.searchQuery = query;
					adapter.setFilter(searchQuery);
					updateVisibleRange();
					this.adapter.refresh();
					userScrolling = false;
					return;
				}
				if (searchQuery == null || searchQuery.length() == 0
						|| !searchQuery.equals(query))
				{
					/* Searching reverse 'up' from (row, col) i.e. bottom right */
					int columnCount = data.columnCount;
					// A new query starts from the bottom-right cell.
					this.searchPosition[0] = data.rows.size() - 1;
					this.searchPosition[1] = columnCount - 1;
					this.searchQuery = query;
					findMatch(direction);
					this.lastMatchPosition = searchPosition;
					if (lastMatchPosition[0] == -1)
					{
						info = context.getString(R.string.string_not_found);
						showToast(info, Gravity.CENTER_VERTICAL, 0);
						this.listView.clearFocus();
						this.listView.requestFocusFromTouch();
						listView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								adapter.setFilter(null);
								adapter.refresh();
								listView.invalidate();
							}
						});
					}
				}
				else
				{
					/*
					 * Search query matched previous one, but if
					 * the listview scrolled away from the
					 * last searched/highlighted cell, then don't
					 * rely on stored search results position, instead
					 * find a match starting from the first visible
					 * row
					 */
					int columnCount = data.columnCount;
					// Column count, not count - 1, so the decrement below lands on the last column
					// of the first visible row.
					if (lastMatchPosition[0] == -1)
					{
						searchPosition[0] = listView.getFirstVisiblePosition();
						searchPosition[1] = columnCount;
					}
					else
						searchPosition = lastMatchPosition;
					// Stepping before column 0 moves to the last column of the previous row;
					// before row 0, the search wraps.
					searchPosition[1]--;
					if (searchPosition[1] < 0)
					{
						/*
						 * Check if remaining rows exist up
						 */
						searchPosition[1] = columnCount - 1;
						searchPosition[0]--;
						if (searchPosition[0] < 0)
						{
							/*
							 * No more rows to search: clear the filter and restart from the bottom
							 */
							info = getString(R.string.search_from_bottom);
							showToast(info, Gravity.CENTER_VERTICAL, 0);
							this.listView.clearFocus();
							this.listView.requestFocusFromTouch();
							listView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									adapter.setFilter(null);

									adapter.refresh();
									listView.invalidate();
								}
							});
							// After a wrap the next press starts at the bottom-right cell, because
							// the column is stepped down from columnCount first.
							lastMatchPosition[0] = data.rows.size() - 1;
							lastMatchPosition[1] = columnCount;
							return;
						}
					}
					this.listView.clearFocus();
					this.listView.requestFocusFromTouch();
					listView.setSelectionFromTop(searchPosition[0], 0);
					findMatch(direction);
					if (searchPosition[0] == -1)
					{
						info = getString(R.string.search_from_bottom);
						showToast(info, Gravity.CENTER_VERTICAL, 0);
						this.listView.clearFocus();
						this.listView.requestFocusFromTouch();
						listView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								adapter.setFilter(null);
								adapter.refresh();
								listView.invalidate();
							}
						});
						// Same wrap marker as above, used when findMatch found nothing further up.
						lastMatchPosition[0] = data.rows.size() - 1;
						lastMatchPosition[1] = columnCount;
						return;
					}
					lastMatchPosition = searchPosition;
				}
			}
		}
	}

	/*
	 * Returns the indices of the leftmost and rightmost
	 * column that is at least partially visible
	 * when horizontally scrolled
	 */
	private int[] getVisibleColumnRange()
	{
		// Falls back to the full range when no header reports a visible area.
		int flength = data.columnCount;
		int[] range = new int[] { 0, flength - 1 };
		Rect bounds = new Rect();
		horizontalScroll.getHitRect(bounds);
		for (int i = 0; i < flength; i++)
		{
			// Starting at the first header with a visible area, the range grows rightwards until a
			// header without one is found.
			if (headerLayout.getChildAt(i).getLocalVisibleRect(bounds))
			{
				range[0] = i;
				range[1] = i;
				for (int j = i + 1, d = flength; j < d; j++)
					if (headerLayout.getChildAt(j).getLocalVisibleRect(bounds))
						range[1] = j;
					else
						break;
				break;
			}
		}
		return range;
	}

	/*
	 * Computes the 'max' column widths off the UI thread, since
	 * scanning every cell may take long on larger data sets
	 */
	final class ColumnWidthTask extends AsyncTask

	{
		private ColumnWidthTask()
		{
		}

		/**
		 * Runs computeColumnWidths off the UI thread; onPreExecute and onPostExecute run on the UI
		 * thread around it.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			computeColumnWidths();

			return null;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Copies the computed widths into both the header views and data.columnWidths, then
			// lets the adapter resize its cells.
			int numberOfColumns = data.columnCount;
			/* Prevent touch events from being intercepted by ListView instance */
			horizontalScroll.requestDisallowInterceptTouchEvent(true);
			for (int i = 0; i < numberOfColumns; i++)
			{
				((TextView) headerLayout.getChildAt(i)).setWidth(headerWidths[i]);
				data.columnWidths[i] = headerWidths[i];
			}
			adapter.setColumnWidths();
			dismissProgressDialog();
		}

		@Override
		protected final void onPreExecute()
		{
			// Sort arrows are cleared first, since the 'max' widths have no room for the arrow
			// allowance.
			final int c = data.columnCount;
			/* Reset the sort indicators of all columns */
			if (headingsPresent)
			{
				for (int i = 0; i < c; i++)
				{
					TextView cell = ((TextView) headerLayout.getChildAt(i));
					if (data.cursorIndices[i] != 0)
					{
						data.cursorIndices[i] = 0;
						cell.setText(data.headers.get(i));
					}
				}
			}
			else
			{
				for (int i = 0; i < c; i++)
				{
					TextView cell = ((TextView) headerLayout.getChildAt(i));
					if (data.cursorIndices[i] != 0)
					{
						data.cursorIndices[i] = 0;
						cell.setText(data.columnNames.get(i));
					}
				}
			}
		}

		@Override
		protected final void onProgressUpdate(Object[] values)
		{

		}
	}

	/**
	 * Loads the file in three steps: onPreExecute resolves the path and shows the loading text,
	 * doInBackground parses the file, and onPostExecute builds the table views or reports failure
	 * and closes the activity.
	 */
	final class FileLoadTask extends AsyncTask
	{
		private FileLoadTask()
		{
		}

		private String resolvePath(Uri uri)
		{
			String filePath = uri.toString();
			if (filePath.startsWith("content://"))
			{
				String displayName = null;
				Cursor cursor = null;
				try
				{
					cursor = getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst())
					{
						displayName = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
					}
				}
				finally
				{
					if (cursor != null)
						cursor.close();
				}
				// For content URIs the choice is made from the URI text before its last '/': a
				// "download" part maps to the public Downloads folder plus the display name, a
				// "storage" part keeps the text from "storage" on, and anything else keeps only
				// the display name.
				String publicDir = filePath.substring(0, filePath.lastIndexOf('/'));
				if (publicDir.toLowerCase().contains("download"))
				{
					filePath = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).toString()
							+ "/" + displayName;
				}
				else if (publicDir.toLowerCase().contains("storage"))
				{
					filePath = filePath.substring(filePath.indexOf("storage"));
					filePath = "/" + filePath;
				}
				else
				{
					filePath = displayName;
				}
			}
			else if (filePath.startsWith("file://"))
			{
				filePath = filePath.substring(7);
			}
			try
			{
				// Decoding turns escapes such as "%20" into their characters.
				filePath = URLDecoder.decode(filePath, "UTF-8");
			}
			catch (UnsupportedEncodingException usee)
			{
			}

			return (filePath);
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// A null file means onPreExecute failed to resolve the path; data then stays null and
			// onPostExecute reports the file as inaccessible.
			if (file != null)
			{
				loadData();
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			if (data != null && data.loaded)
			{
				// Header views are built before the listView check, so their widths are set even
				// if the activity is being closed.
				buildHeaderViews(data);
				// A null listView means releaseResources ran while loading, so the activity is
				// closed instead of being filled.
				if (listView == null)
				{
					releaseResources();
					finish();
				}
				else
				{
					int numColumns = data.columnCount;
					for (int i = 0; i < numColumns; i++)
					{
						headerLayout.addView(headerViews.get(i));
					}

					// The adapter receives the charWidth measured while building the headers.
					adapter = new CsvAdapter(context, data, fontSize, charWidth);
					adapter.setAlternateShading(shadeRows);
					listView.setAdapter(adapter);
					applyColumnWidthMode();
					horizontalScroll.setVisibility(View.VISIBLE);
					dataLoaded = true;
					// Only successfully loaded files are added to the recent list.
					updateRecentFiles();
					loadingText.setSelected(false);
					splashLayout.setVisibility(View.GONE);
					showPromptDialog(2); /* prompt for rating if conditions are met */
					showToast(context.getString(R.string.file_encoding) + fileEncoding,
							Gravity.CENTER, 0);
				}
			}
			else
			{
				showToast(context.getString(R.string.file_inaccessible), Gravity.CENTER_VERTICAL, 1);
				releaseResources();
				finish();
			}
		}

		@Override
		protected final void onPreExecute()
		{
			try
			{
				Intent intent = getIntent();
				Uri uri = intent.getData();

				// Any failure while resolving leaves file null, which makes doInBackground skip
				// the load.
				file = new File(resolvePath(uri));
				String fileLoading = context.getString(R.string.loading_file)
						+ file.getName() + context.getString(R.string.please_wait);
				// The loading text holds the message twice in a row.
				loadingText.setText(fileLoading + fileLoading);
			}
			catch (Exception e)
			{
				file = null;
			}
		}

		@Override
		protected final void onProgressUpdate(Object[] values)
		{

		}
	}

	/**
	 * Restores the stored options, wires the search box, buttons, drawer and both scroll
	 * listeners, and then starts FileLoadTask; the table itself is only built when that task
	 * finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.layout_csvactivity);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The request code 2 is the one onRequestPermissionsResult checks.
		if (reopenRequested)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		// Stored options override the field defaults, which remain as fallbacks when nothing is
		// stored yet.
		fontSize = preferences.getInt(getString(R.string.font_size), fontSize);
		fastScroll = preferences.getBoolean(getString(R.string.fast_vertical_scroll),
				fastScroll);
		caseSensitive = preferences.getBoolean(getString(R.string.case_sensitive_search),
				caseSensitive);
		shadeRows = preferences.getBoolean(getString(R.string.shade_alternate_rows),
				shadeRows);
		headingsPresent = preferences.getBoolean(getString(R.string.headings_present),
				headingsPresent);
		columnWidthMode = preferences.getInt(getString(R.string.column_widths),
				columnWidthMode);
		searchLayout = findViewById(R.id.searchLayout);
		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// A display whose width equals its height counts as undefined, and the search bar is
		// hidden in that case.
		int orientation = size.x > size.y ? Configuration.ORIENTATION_LANDSCAPE
				: size.x < size.y ? Configuration.ORIENTATION_PORTRAIT
						: Configuration.ORIENTATION_UNDEFINED;
		if (orientation == Configuration.ORIENTATION_UNDEFINED)
		{
			searchLayout.setVisibility(View.GONE);
		}
		// loading mask
		splashLayout = findViewById(R.id.splashRelativeLayout);
		loadingText = findViewById(R.id.fileLoadingTextView);
		loadingText.setSelected(true);
		searchImage = findViewById(R.id.imageSearch);
		searchImage.setFocusableInTouchMode(true);
		// Touching the search icon focuses the search box and opens the keyboard; any exception
		// from that is ignored.
		searchImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public final boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					try
					{
						focusAndShowKeyboard(searchImage);
					}
					catch (Exception e)
					{
					}
				}
				return true;
			}
		});
		searchText = findViewById(R.id.textSearch);
		searchText.setOnClickListener(this);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// The keyboard's search action always starts a fresh search from the top-left
					// cell.
					searchPosition = new int[] { 0, 0 };
					searchQuery = v.getText().toString();
					if (searchQuery.length() == 0)
					{
						InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
						adapter.setFilter(searchQuery);
						updateVisibleRange();
						adapter.refresh();
						return true;
					}
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					/*
					 * Hide the soft keyboard that was previously initiated
					 * for text identified by v
					 */
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// The first hit becomes the point the up/down buttons continue from.
					findMatch(1);
					lastMatchPosition = searchPosition;
					if (searchPosition[0] == -1)
					{
						String info = context.getString(R.string.string_not_found);
						adapter.setFilter(null);
						adapter.refresh();
						showToast(info, Gravity.CENTER_VERTICAL, 0);
					}
					return true;
				}
				else
					return false;
			}
		});
		searchUpButton = findViewById(R.id.searchUp);
		searchUpButton.setOnClickListener(this);
		searchDownButton = findViewById(R.id.searchDown);
		searchDownButton.setOnClickListener(this);
		CustomDrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setItemIconTintList(null);
		/* Save this instance's pixel density to avoid repeated
		access to DisplayMetrics() */
		density = getResources().getDisplayMetrics().density;
		headerViews = new ArrayList<>();
		headerLayout = findViewById(R.id.CSVHeader);
		horizontalScroll = findViewById(R.id.horizontalScrollView);
		// Only attached while fast scrolling is on; tells the adapter which columns are in view
		// once a horizontal scroll stops.
		scrollChangedListener = new CustomHorizontalScrollView.ScrollListener()
		{
			@Override
			public final void onScrollStarted()
			{
				// 98 marks a horizontal scroll in progress.
				scrollState = 98;
				adapter.rebindPosition = true;
			}

			@Override
			public final void onScrollStopped()
			{
				// A stop is ignored while the list is scrolling vertically (state 99), so the
				// list's own idle handling is not overridden.
				if (scrollState != 99)
				{
					scrollState = 0;
					refreshVisibleColumns();
					adapter.refresh();
					adapter.rebindPosition = false;
				}
			}
		};
		listView = findViewById(R.id.CSVListView);
		scrollListener = new AbsListView.OnScrollListener()
		{
			// Makes refreshVisibleColumns run once per vertical scroll, at its start, rather than
			// on every state change.
			boolean	scrollStarted	= false;

			@Override
			public final void onScrollStateChanged(AbsListView view, int newState)
			{
				if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					scrollState = 0;
					/*
					 * Refresh horizontal adapter to update painting of
					 * views that have been created as a consequence
					 * of this vertical scroll
					 */
					if (fastScroll)
					{
						updateVisibleRange();
					}
					scrollStarted = false;
				}
				else
				{
					// Any non-idle state counts as list scrolling; onClick waits for this to
					// return to 0.
					scrollState = 99;
					userScrolling = true;
					if (!scrollStarted)
					{
						scrollStarted = true;
						if (fastScroll)
						{
							// At the start of a fast vertical scroll the adapter is narrowed to
							// the columns in view.
							refreshVisibleColumns();
						}
					}
				}
			}

			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
			}
		};
		listView.setOnScrollListener(scrollListener);
		// Fast scrolling stored from an earlier session takes effect at once.
		if (fastScroll)
		{
			horizontalScroll.setOnScrollChangedListener(scrollChangedListener);
		}
		try
		{
			// The task is started last, after every view and listener it uses has been set up.
			new FileLoadTask().execute();
		}
		catch (Exception e)
		{
			showToast(context.getString(R.string.file_inaccessible), Gravity.CENTER_VERTICAL, 1);
			releaseResources();
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					// Only a denial for which the platform still offers a rationale sends the user
					// to the app's settings page and closes the activity.
					if (grantResults[0] == PackageManager.PERMISSION_DENIED)
					{
						// Permission denied: send the user to the app's settings
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri
									.fromParts("package", context.getPackageName(), null);
							i.setData(uri);
							context.startActivity(i);
							showToast(getString(R.string.file_access_permission_msg), Gravity.CENTER_VERTICAL, 1);
							finish();
						}
					}
				}
			}
		}
	}
}
