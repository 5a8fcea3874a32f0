/*
 * Drives the CSV viewer activity end to end under Robolectric. Each test writes a small file into
 * a temporary folder, serves one over local HTTP or shares one through the file provider, opens it
 * with a VIEW intent and waits on TestSupport.idle. It then reads back the header strip, the list
 * rows on screen, cell background colours, toasts, started intents and the shared preferences.
 * Menu options are always chosen after opening the toolbar overflow, so the activity prepares its
 * menu again first. Preferences written by one open are read by later opens in the same test,
 * which is how stored choices are checked.
 */
package com.velviro.csvfilereader;

import static com.velviro.csvfilereader.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CSVActivityTest {
    /**
     * Each test gets its own fresh folder for the files it writes, and the rule deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The preferences file the activity reads and writes; tests seed keys before opening a file
     * and check them afterwards.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work inline on the calling thread, so loading, sorting
        // and searching have finished once idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CSV Grid", 0);
    }

    /**
     * Takes raw bytes rather than text so a test controls the exact encoding, including a byte
     * order mark.
     */
    File write(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    static void idle() {
        TestSupport.idle(100);
    }

    static Intent viewIntent(Uri uri, String type) {
        // Built the same way another app would ask to view a file, so the activity sees an
        // ordinary outside request.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    /** The activity that another app's VIEW of uri reaches, as the package manager resolves it. */
    static String viewHandler(Uri uri, String type) {
        // resolveActivity returns null when nothing matches, so an unmatched URI and type fail
        // here with a NullPointerException rather than a wrong name.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(viewIntent(uri, type), 0).activityInfo.name;
    }

    static CSVActivity open(Uri uri, String type) {
        // setup() takes the activity through create, start and resume; idle then lets the posted
        // load finish before any view is read.
        CSVActivity activity = Robolectric.buildActivity(CSVActivity.class, viewIntent(uri, type)).setup().get();
        idle();
        return activity;
    }

    static TextView header(CSVActivity a, int column) {
        // The header strip holds one TextView per column, indexed from 0 like the cells of a row.
        return (TextView) ((LinearLayout) a.findViewById(R.id.CSVHeader)).getChildAt(column);
    }

    static List<String> headers(CSVActivity a) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((LinearLayout) a.findViewById(R.id.CSVHeader)).getChildCount(); i++) {
            texts.add(header(a, i).getText().toString());
        }
        return texts;
    }

    static List<String> row(CSVActivity a, int position) {
        ListView list = a.findViewById(R.id.CSVListView);
        // A ListView only has children for the rows laid out on screen, so the adapter position is
        // offset by the first visible one; a row scrolled out of view gives null and the loop
        // below fails.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Cells are EllipsizingTextView, whose getText result goes straight into a List of
            // String.
            texts.add(((EllipsizingTextView) row.getChildAt(i)).getText());
        }
        return texts;
    }

    @Test
    public void loadShowsHeadingsRowsAndEncodingAndListsTheFile() throws Exception {
        // Stored before the open, so the first line is read as headings rather than data.
        prefs.edit().putBoolean("headings_present", true).commit();
        // Covers a quoted comma, a quoted line break that stays inside one cell, and a last line
        // with a single value.
        File f = write("data.csv", "Name,Price\nApple,3\n\"Pear, green\",\"1\n2\"\nKiwi\n".getBytes("UTF-8"));
        CSVActivity a = open(Uri.fromFile(f), "text/csv");
        assertEquals(List.of("Name", "Price"), headers(a));
        assertEquals(List.of("Apple", "3"), row(a, 0));
        assertEquals(List.of("Pear, green", "1\n2"), row(a, 1));
        // The one-value line is padded with an empty cell to match the two columns.
        assertEquals(List.of("Kiwi", ""), row(a, 2));
        assertEquals("Encoding: UTF-8", toast());
        // The newest entry of the recent-files list is stored under index 0.
        assertEquals(f.getAbsolutePath(), prefs.getString("recent_file_0", null));
    }

    @Test
    public void httpViewOfAnotherAppResolvesHereAndLoads() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort();
        // a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.csv", exchange -> {
            byte[] body = "a,b\nc,d\n".getBytes("UTF-8");
            // Sending the exact body length lets the client read the response to its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/list.csv");
            // First proves that an http VIEW of a CSV type is routed to this activity, then loads
            // it through the same URI.
            assertEquals(CSVActivity.class.getName(), viewHandler(uri, "text/csv"));
            CSVActivity a = open(uri, "text/csv");
            assertEquals(List.of("a", "b"), row(a, 0));
            assertEquals(List.of("c", "d"), row(a, 1));
        } finally {
            // Stops at once, with no wait for open exchanges, even when an assertion failed.
            server.stop(0);
        }
    }

    static void touch(TextView header, int action, float x) {
        // The arguments are down time, event time, action, x, y and meta state; only the action
        // and x vary, y stays at 5.
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    @Test
    public void headerTapsSortAndDragResizes() throws Exception {
        // With no headings stored, columns are named A and B; column 0 holds b, c, a and column 1
        // holds 2, 1, 3.
        File f = write("sort.csv", "b,2\nc,1\na,3\n".getBytes());
        CSVActivity a = open(Uri.fromFile(f), "text/csv");
        touch(header(a, 0), MotionEvent.ACTION_DOWN, 10);
        touch(header(a, 0), MotionEvent.ACTION_UP, 10);
        idle();
        // The first tap sorts column A ascending and marks its header with an up arrow, so the a,3
        // row comes first.
        assertEquals("\u2191 A", header(a, 0).getText().toString());
        assertEquals("Sorted in ascending order:  A", toast());
        assertEquals(List.of("a", "3"), row(a, 0));
        touch(header(a, 0), MotionEvent.ACTION_DOWN, 10);
        touch(header(a, 0), MotionEvent.ACTION_UP, 10);
        idle();
        // A second tap on the same column turns the order round, bringing c,1 to the top.
        assertEquals("\u2193 A", header(a, 0).getText().toString());
        assertEquals(List.of("c", "1"), row(a, 0));
        touch(header(a, 1), MotionEvent.ACTION_DOWN, 10);
        touch(header(a, 1), MotionEvent.ACTION_UP, 10);
        idle();
        // Tapping column B moves the arrow to B and drops it from A; ascending by B puts the row
        // holding 1 first, which is still c,1.
        assertEquals(List.of("A", "\u2191 B"), headers(a));
        assertEquals(List.of("c", "1"), row(a, 0));

        // The header's minimum width is read as the column width here.
        int width = header(a, 0).getMinWidth();
        touch(header(a, 0), MotionEvent.ACTION_DOWN, 10);
        touch(header(a, 0), MotionEvent.ACTION_MOVE, 60);
        Thread.sleep(200);
        touch(header(a, 0), MotionEvent.ACTION_UP, 60);
        idle();
        // The move from x 10 to x 60 widens the column by exactly 50 pixels, and after the drag
        // both headers are expected without an arrow.
        assertEquals(width + 50, header(a, 0).getMinWidth());
        assertEquals(List.of("A", "B"), headers(a));
    }

    static int cellColor(CSVActivity a, int position, int column) {
        ListView list = a.findViewById(R.id.CSVListView);
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Reads the default colour of the cell's GradientDrawable fill, which the tests compare
        // with the constants below.
        return ((GradientDrawable) row.getChildAt(column).getBackground()).getColor().getDefaultColor();
    }

    /**
     * Expected fill colours of a plain cell, a shaded alternate row, the current match and the
     * other matches.
     */
    static final int LIGHT = 0xFFFFFFFF, DARK = 0xFFE3E8EF, FOUND = 0xFFFFB74D, MATCH = 0xFFFFF59D;

    static void search(CSVActivity a, String query, int button) {
        ((EditText) a.findViewById(R.id.textSearch)).setText(query);
        a.findViewById(button).performClick();
        idle();
    }

    @Test
    public void searchFindsMarksAndWraps() throws Exception {
        // apple appears in three cells with three different cases: row 0 column 1, row 1 column 0
        // and row 2 column 1.
        File f = write("find.csv", "x,Apple\napple pie,b\nc,APPLE\n".getBytes());
        CSVActivity a = open(Uri.fromFile(f), "text/csv");
        search(a, "apple", R.id.searchDown);
        // The first downward search marks the first hit as FOUND and the other visible hits as
        // MATCH, while a non-matching cell on row 1 keeps its DARK shading.
        assertEquals(FOUND, cellColor(a, 0, 1));
        assertEquals(MATCH, cellColor(a, 1, 0));
        assertEquals(DARK, cellColor(a, 1, 1));
        // Each further search moves FOUND to the next hit and leaves the previous one as MATCH.
        search(a, "apple", R.id.searchDown);
        assertEquals(FOUND, cellColor(a, 1, 0));
        assertEquals(MATCH, cellColor(a, 0, 1));
        search(a, "apple", R.id.searchDown);
        assertEquals(FOUND, cellColor(a, 2, 1));
        search(a, "apple", R.id.searchDown);
        // After the last hit the search wraps to the top with a toast, and the expected colour of
        // row 0 column 1 is back to LIGHT.
        assertEquals("No more matches: searching again from the top", toast());
        assertEquals(LIGHT, cellColor(a, 0, 1));

        // A query with no hit at all only gives a toast.
        search(a, "zzz", R.id.searchDown);
        assertEquals("Not found", toast());
        // An upward search from the top wraps to the bottom, so the first hit is row 2 and it then
        // climbs to row 1 and row 0.
        search(a, "APPLE", R.id.searchUp);
        assertEquals(FOUND, cellColor(a, 2, 1));
        search(a, "APPLE", R.id.searchUp);
        assertEquals(FOUND, cellColor(a, 1, 0));
        search(a, "APPLE", R.id.searchUp);
        assertEquals(FOUND, cellColor(a, 0, 1));
        search(a, "APPLE", R.id.searchUp);
        assertEquals("No more matches: searching again from the bottom", toast());
        // An empty query clears every mark: row 1 returns to its shaded colour and row 2 to plain.
        search(a, "", R.id.searchUp);
        assertEquals(DARK, cellColor(a, 1, 0));
        assertEquals(LIGHT, cellColor(a, 2, 1));

        EditText text = a.findViewById(R.id.textSearch);
        text.setText("pie");
        // The keyboard search action runs the same downward search as the button, finding apple
        // pie in row 1.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(FOUND, cellColor(a, 1, 0));

        search(a, "apple", R.id.searchDown);
        assertEquals(FOUND, cellColor(a, 0, 1));
        // Turning case-sensitive search on repeats the current query apple; only the all-lowercase
        // apple pie still matches, so the other two cells lose their marks.
        choose(a, R.id.enableCaseSensitiveSearch);
        assertEquals(FOUND, cellColor(a, 1, 0));
        assertEquals(LIGHT, cellColor(a, 0, 1));
        assertEquals(LIGHT, cellColor(a, 2, 1));
    }

    /** Opens the overflow, as a user does, which prepares the menu again. */
    static Menu menu(CSVActivity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Showing the overflow makes the activity prepare the menu again, so checked states
        // reflect the stored options.
        toolbar.showOverflowMenu();
        idle();
        return toolbar.getMenu();
    }

    static void choose(CSVActivity a, int id) {
        // Flag 0 runs the item's action with no extra behaviour, as a tap on it would.
        menu(a).performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void menuChoicesAreStoredAndComeBackChecked() throws Exception {
        // With headings off, the heading line is row 0, so the 60 data lines sit at positions 1 to
        // 60.
        StringBuilder csv = new StringBuilder("id,name\n");
        for (int i = 0; i < 60; i++) {
            // Row 7 gets a much longer second cell so the width options have a wide value to fit.
            csv.append(i).append(",n").append(i).append(i == 7 ? "-a-much-longer-cell" : "").append('\n');
        }
        File f = write("menu.csv", csv.toString().getBytes());
        CSVActivity a = open(Uri.fromFile(f), "text/csv");
        ListView list = a.findViewById(R.id.CSVListView);
        choose(a, R.id.actionScrollBottom);
        // Position 60 is the last row, counting the heading line as row 0.
        assertEquals(60, list.getLastVisiblePosition());
        choose(a, R.id.actionScrollTop);
        assertEquals(0, list.getFirstVisiblePosition());

        // Padding is added back below because the expected widths cover text plus padding.
        int padding = header(a, 1).getPaddingLeft() + header(a, 1).getPaddingRight();
        choose(a, R.id.cellMaxWidthSubMenuItem);
        int charWidth = (int) header(a, 1).getPaint().measureText("T");
        int max = header(a, 1).getMinWidth();
        // The maximum width option is expected to make column 1 exactly 21 widths of the letter T
        // plus its padding.
        assertEquals(21 * charWidth + padding, max);
        choose(a, R.id.cellMinWidthSubMenuItem);
        // The minimum width option makes both columns equal, and narrower than under the maximum
        // option.
        assertEquals(header(a, 0).getMinWidth(), header(a, 1).getMinWidth());
        assertTrue(header(a, 1).getMinWidth() < max);
        choose(a, R.id.fontHugeSubMenuItem);
        // Text size is in pixels, so the expected 26 is scaled by the display density.
        assertEquals(26 * a.getResources().getDisplayMetrics().density, header(a, 0).getTextSize(), 0.01);
        choose(a, R.id.shadeAlternateRows);
        // Alternate-row shading was on by default; choosing it turns it off, so row 1 becomes
        // LIGHT.
        assertEquals(LIGHT, cellColor(a, 1, 0));
        choose(a, R.id.enableCaseSensitiveSearch);

        // A second activity on the same file reads the options stored by the first.
        CSVActivity again = open(Uri.fromFile(f), "text/csv");
        Menu menu = menu(again);
        assertTrue(menu.findItem(R.id.cellMinWidthSubMenuItem).isChecked());
        assertTrue(menu.findItem(R.id.fontHugeSubMenuItem).isChecked());
        assertFalse(menu.findItem(R.id.shadeAlternateRows).isChecked());
        assertTrue(menu.findItem(R.id.enableCaseSensitiveSearch).isChecked());
        // Headings stay off here because that option was never chosen in this test.
        assertFalse(menu.findItem(R.id.fileColumnHeadings).isChecked());
        assertEquals(LIGHT, cellColor(again, 1, 0));
    }

    /**
     * Guards the case where turning headings on removes a row from a list that was scrolled away
     * and back before the shading changes; row 1 must still be repainted as LIGHT.
     */
    @Test
    public void shadingAfterHeadingsShrinkTheScrolledTableRepaintsRows() throws Exception {
        StringBuilder csv = new StringBuilder("id,name\n");
        for (int i = 0; i < 60; i++) {
            csv.append(i).append(",n").append(i).append('\n');
        }
        CSVActivity a = open(Uri.fromFile(write("shrink.csv", csv.toString().getBytes())), "text/csv");
        choose(a, R.id.actionScrollBottom);
        choose(a, R.id.actionScrollTop);
        choose(a, R.id.fileColumnHeadings);
        choose(a, R.id.shadeAlternateRows);
        assertEquals(LIGHT, cellColor(a, 1, 0));
    }

    @Test
    public void cellMeasuresAgainAfterAWidthChange() throws Exception {
        CSVActivity a = open(Uri.fromFile(write("cell.csv", "a,b\n".getBytes())), "text/csv");
        ViewGroup row = (ViewGroup) ((ListView) a.findViewById(R.id.CSVListView)).getChildAt(0);
        EllipsizingTextView cell = (EllipsizingTextView) row.getChildAt(0);
        cell.setWidth(300);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured width has to come from
        // the width just set, 300, not from the earlier layout.
        cell.measure(0, 0);
        assertEquals(300, cell.getMeasuredWidth());
    }

    @Test
    public void headingsOptionMovesTheFirstLineBetweenHeaderAndRows() throws Exception {
        File f = write("heads.csv", "Name,Price\nApple,3\n".getBytes());
        CSVActivity a = open(Uri.fromFile(f), "text/csv");
        // Preferences start empty in each test, so headings are off and the first line shows as
        // row 0.
        assertEquals(List.of("Name", "Price"), row(a, 0));
        choose(a, R.id.fileColumnHeadings);
        assertEquals(List.of("Name", "Price"), headers(a));
        assertEquals(List.of("Apple", "3"), row(a, 0));
        // The choice is stored and reported back as checked in the menu.
        assertTrue(prefs.getBoolean("headings_present", false));
        assertTrue(menu(a).findItem(R.id.fileColumnHeadings).isChecked());
        choose(a, R.id.fileColumnHeadings);
        // Turning it off again restores lettered column names and moves the first line back into
        // the rows.
        assertEquals(List.of("A", "B"), headers(a));
        assertEquals(List.of("Name", "Price"), row(a, 0));
        assertEquals(List.of("Apple", "3"), row(a, 1));
    }

    @Test
    public void fastScrollAsksFirst() throws Exception {
        CSVActivity a = open(Uri.fromFile(write("fast.csv", "a,b\n".getBytes())), "text/csv");
        choose(a, R.id.enableFastScroll);
        // Turning fast scrolling on asks first; the negative button leaves it off and stores
        // false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Fast vertical scrolling left off", toast());
        assertFalse(prefs.getBoolean("fast_vertical_scroll", true));
        choose(a, R.id.enableFastScroll);
        // The positive button enables it and stores true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Fast vertical scrolling enabled", toast());
        assertTrue(prefs.getBoolean("fast_vertical_scroll", false));
        assertTrue(menu(a).findItem(R.id.enableFastScroll).isChecked());
        // Choosing it again while on disables it and stores false.
        choose(a, R.id.enableFastScroll);
        assertEquals("Fast vertical scrolling disabled", toast());
        assertFalse(prefs.getBoolean("fast_vertical_scroll", true));
    }

    @Test
    public void cellTapOpensLinksAndCopiesText() throws Exception {
        // With headings off, row 0 is the heading line, so the data row is child 1 while the list
        // sits at the top.
        File f = write("links.csv", "link,site,text\nhttps://example.org/a,www.example.org,plain\n".getBytes());
        CSVActivity a = open(Uri.fromFile(f), "text/csv");
        ViewGroup row = (ViewGroup) ((ListView) a.findViewById(R.id.CSVListView)).getChildAt(1);
        // A full URL in a cell opens it with a VIEW intent.
        row.getChildAt(0).performClick();
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/a", browse.getDataString());
        row.getChildAt(1).performClick();
        assertEquals("http://www.example.org", shadowOf(a).getNextStartedActivity().getDataString());
        row.getChildAt(2).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // A cell that is not a link is copied to the clipboard instead.
        assertEquals("plain", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Cell copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    CSVActivity openForRating(long launches) throws Exception {
        prefs.edit().putLong("app_launch_count", launches)
                .putLong("app_1st_launch_date", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        return open(Uri.fromFile(write("rate.csv", "a\n".getBytes())), "text/csv");
    }

    @Test
    public void ratingPromptAfterSeventhLoadStoresEachAnswer() throws Exception {
        // A stored count of 5 becomes 6 on this open, with no prompt yet.
        openForRating(5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(6, prefs.getLong("app_launch_count", 0));

        // A stored count of 6 becomes the seventh load, which shows the rating prompt.
        CSVActivity a = openForRating(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer opens the store page for this package and stores never asking again.
        assertEquals("market://details?id=com.velviro.csvfilereader", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("never_ask_for_rating", false));

        // Cleared so the never-ask flag from the answer above does not hide the next prompt.
        prefs.edit().clear().commit();
        openForRating(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative answer sets the count back to 4 and the first-launch time to about now,
        // within a minute.
        assertEquals(4, prefs.getLong("app_launch_count", 0));
        assertTrue(System.currentTimeMillis() - prefs.getLong("app_1st_launch_date", 0) < 60000);

        openForRating(6);
        // The neutral answer also stores never asking again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs.getBoolean("never_ask_for_rating", false));
        // Forgets earlier dialogs so the null check below can only see one shown by the next open.
        ShadowAlertDialog.reset();
        openForRating(6);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reopenAsksForStorageAndADenialOpensSettings() throws Exception {
        // The static flag is cleared right after the open so it cannot reach other tests.
        BaseActivity.reopenRequested = true;
        CSVActivity a = open(Uri.fromFile(write("perm.csv", "a\n".getBytes())), "text/csv");
        BaseActivity.reopenRequested = false;
        // The reopen asks for storage permission with request code 2.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        // The rationale flag is set before the denial arrives, and a denial in that state is
        // expected to open the app's settings page and finish the activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velviro.csvfilereader", settings.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingFileIsReportedAndCloses() {
        // The file is never created, so the open fails with a toast and the activity finishes.
        CSVActivity a = open(Uri.fromFile(new File(tmp.getRoot(), "gone.csv")), "text/csv");
        assertEquals("The file cannot be opened", toast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void contentUriFromAnotherAppLoadsTsvInUtf16() throws Exception {
        File external = tmp.newFolder("external");
        // Registers the folder as external storage so the provider below can give a content URI
        // for a file in it.
        TestSupport.useExternalStorage(external);
        File f = new File(external, "shared.tsv");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // FF FE is the UTF-16 little-endian byte order mark, and the text that follows is
            // written in that encoding.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
            // Tab separates the columns here, so the comma in v, w stays inside its cell and the
            // quotes round y are removed.
            out.write("k\tv, w\nx\t\"y\"\n".getBytes("UTF-16LE"));
        }
        // The URI comes from the app's own provider authority, as another app sharing the file
        // would pass it.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.velviro.csvfilereader.provider", f);
        assertEquals(CSVActivity.class.getName(), viewHandler(uri, "text/tab-separated-values"));
        CSVActivity a = open(uri, "text/tab-separated-values");
        assertEquals("Encoding: UTF-16LE", toast());
        assertEquals(List.of("k", "v, w"), row(a, 0));
        assertEquals(List.of("x", "y"), row(a, 1));
        // The recent list stores a file path for the content URI; only the file name is compared.
        assertEquals("shared.tsv", new File(prefs.getString("recent_file_0", "")).getName());
    }

    @Test
    public void recentFilesKeepTenAndMoveAReopenedFileToTheTop() throws Exception {
        String[] stored = new String[10];
        for (int i = 0; i < 10; i++) {
            stored[i] = write("r" + i + ".csv", "a\n".getBytes()).getAbsolutePath();
        }
        // Seeds a full list of ten paths, r0 newest and r9 oldest.
        FileUtils.saveStringArray(stored, "recent_file", prefs);
        File fresh = write("fresh.csv", "a\n".getBytes());
        open(Uri.fromFile(fresh), "text/csv");
        String[] list = FileUtils.loadStringArray("recent_file", prefs);
        assertEquals(10, list.length);
        assertEquals(fresh.getAbsolutePath(), list[0]);
        // The new file goes to the front and the list stays at ten, so r9 drops out and r8 becomes
        // last.
        assertEquals(stored[8], list[9]);

        // Reopening a listed file moves it to the front without a duplicate, and the other entries
        // keep their order.
        open(Uri.fromFile(new File(stored[4])), "text/csv");
        list = FileUtils.loadStringArray("recent_file", prefs);
        assertEquals(List.of(stored[4], fresh.getAbsolutePath(), stored[0], stored[1], stored[2], stored[3],
                stored[5], stored[6], stored[7], stored[8]), List.of(list));
    }
}
