/*
 * Tests the file browser under Robolectric on a temporary tree: setUp makes two folders named in
 * mixed case, a 5-byte text file, an empty CSV and a nested storage/emulated/0 folder registered
 * as external storage. Each test starts the chooser from the launcher intent, reads rows through
 * the adapter, taps rows by their name and checks titles, details, icons, started intents and
 * toasts. The last two tests check FileListAdapter and FileEntry directly.
 */
package com.velviro.csvfilereader;

import static com.velviro.csvfilereader.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File top;
    File external;

    @Before
    public void setUp() throws Exception {
        top = tmp.getRoot();
        new File(top, "b_dir").mkdir();
        new File(top, "A_dir").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(top, "z.txt"))) {
            out.write("12345".getBytes());
        }
        new File(top, "Data.csv").createNewFile();
        // The external folder sits inside the tree, so the browser reaches it by tapping storage,
        // emulated and 0.
        external = new File(top, "storage/emulated/0");
        external.mkdirs();
        TestSupport.useExternalStorage(external);
    }

    static List<String> rows(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view builds every row fresh, so all entries are read,
            // not only those on screen.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    static int icon(ListView list, int position) {
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(android.R.id.icon);
        // Compares the resource id the row's drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static void tap(ListView list, String name) {
        // Clicks the row whose name text equals the given name.
        shadowOf(list).performItemClick(rows(list, R.id.name).indexOf(name));
    }

    static FileChooserActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velviro.csvfilereader");
        // Proves the package's launcher entry is the chooser before starting it.
        assertEquals(FileChooserActivity.class.getName(), launch.getComponent().getClassName());
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, launch).setup().get();
        // Runs work the activity posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String currentDir(FileChooserActivity activity) {
        return ((TextView) activity.findViewById(R.id.CurrentDir)).getText().toString();
    }

    static void back(FileChooserActivity activity) {
        // A key down and a key up together make one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherListsTheFoldersAndFilesOfAFolder() {
        FileChooserActivity activity = launch();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.nav_view));
        // Storage permission is requested at launch with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        ListView list = activity.findViewById(R.id.FileChooserListView);
        // Listing starts at the top folder of the temporary path, for example /tmp for
        // /tmp/junit1, which has no .. entry.
        String rootPath = "/" + top.getAbsolutePath().split("/")[1];
        assertEquals("Folder: " + rootPath, currentDir(activity));
        assertFalse(rows(list, R.id.name).contains(".."));
        tap(list, top.getName());

        // .. comes first, then folders ignoring case, so A_dir precedes b_dir, then files.
        assertEquals(List.of("..", "A_dir", "b_dir", "storage", "Data.csv", "z.txt"), rows(list, R.id.name));
        assertEquals("Folder: 0 files", rows(list, R.id.details).get(1));
        // storage holds only emulated, so its count is 1.
        assertEquals("Folder: 1 files", rows(list, R.id.details).get(3));
        // z.txt was written with five bytes.
        assertEquals("Size in bytes: 5", rows(list, R.id.details).get(5));
        assertEquals(R.drawable.back_arrow_small, icon(list, 0));
        assertEquals(R.drawable.folder, icon(list, 1));
        assertEquals(R.drawable.csv, icon(list, 4));
        assertEquals(R.drawable.txt, icon(list, 5));
    }

    @Test
    public void foldersAreEnteredAndBackClimbsThenCloses() {
        FileChooserActivity activity = launch();
        ListView list = activity.findViewById(R.id.FileChooserListView);
        tap(list, top.getName());
        tap(list, "storage");
        tap(list, "emulated");
        assertEquals(List.of("..", "0"), rows(list, R.id.name));
        // .. climbs one level, from emulated to storage.
        tap(list, "..");
        assertEquals("Folder: " + new File(top, "storage").getAbsolutePath(), currentDir(activity));
        // Back also climbs one folder per press; only a press at the top folder finishes the
        // activity.
        back(activity);
        assertEquals("Folder: " + top.getAbsolutePath(), currentDir(activity));
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals("Folder: /" + top.getAbsolutePath().split("/")[1], currentDir(activity));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    ListView browseExternal(FileChooserActivity activity) {
        ListView list = activity.findViewById(R.id.FileChooserListView);
        tap(list, top.getName());
        tap(list, "storage");
        tap(list, "emulated");
        tap(list, "0");
        return list;
    }

    @Test
    public void filesOpenInTheViewerOrAnOutsideApp() throws Exception {
        // Mixed-case extensions and an apostrophe check that type and naming do not trip the
        // viewer.
        for (String name : new String[] {"Sheet.CSV", "b.tsv", "doc.pdf", "note.qqq", "Bob's.csv"}) {
            new File(external, name).createNewFile();
        }
        FileChooserActivity activity = launch();
        ListView list = browseExternal(activity);
        // Files are ordered ignoring case: b.tsv, Bob's.csv, doc.pdf, note.qqq, Sheet.CSV.
        assertEquals(List.of("..", "b.tsv", "Bob's.csv", "doc.pdf", "note.qqq", "Sheet.CSV"), rows(list, R.id.name));

        tap(list, "Sheet.CSV");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CSVActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file://" + new File(external, "Sheet.CSV").getAbsolutePath(), viewer.getDataString());
        // The extension is matched ignoring case, so Sheet.CSV gets the comma-separated type.
        assertEquals("text/comma-separated-values", viewer.getType());
        assertTrue(BaseActivity.reopenRequested);
        // The static flag is cleared so it cannot carry into later taps or other tests.
        BaseActivity.reopenRequested = false;
        tap(list, "b.tsv");
        assertEquals("text/tab-separated-values", shadowOf(activity).getNextStartedActivity().getType());
        tap(list, "Bob's.csv");
        assertEquals(CSVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        BaseActivity.reopenRequested = false;

        tap(list, "doc.pdf");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // An outside app gets a content URI from the app's provider, with read and write grants.
        assertEquals("content://com.velviro.csvfilereader.provider/external/doc.pdf", outside.getDataString());
        assertEquals("application/pdf", outside.getType());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, outside.getFlags() & grants);

        tap(list, "note.qqq");
        // An unknown extension finds no app and only shows a toast.
        assertEquals("No app can open this file", toast());
        ShadowToast.reset();
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // PDF now hits the same toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(list, "doc.pdf");
        assertEquals("No app can open this file", toast());
    }

    @Test
    public void extensionsExtraKeepsFoldersAndMatchingFiles() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
                .putStringArrayListExtra("EXTENSIONS", new ArrayList<>(List.of(".csv")));
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.FileChooserListView);
        tap(list, top.getName());
        assertEquals(List.of("..", "A_dir", "b_dir", "storage", "Data.csv"), rows(list, R.id.name));
    }

    @Test
    public void rowIconsFollowTheExtensionAndPathsShowTheFolder() {
        FileChooserActivity activity = launch();
        List<FileEntry> entries = new ArrayList<>();
        for (String name : new String[] {"report.XLSX", "a.jpeg", "t.tsv", "song.mp3", "noext", "x.xls.bak"}) {
            entries.add(new FileEntry(name, "Size in bytes: 1", "/data/docs/" + name, 0, false, false));
        }
        ListView list = new ListView(activity);
        // The third argument turns on the folder path line of each row.
        list.setAdapter(new FileListAdapter(activity, entries, true));
        // The icon follows the last extension ignoring case; tsv shares the csv icon, while no
        // extension or an unknown last one such as .bak gives the blank icon.
        assertEquals(R.drawable.xls, icon(list, 0));
        assertEquals(R.drawable.jpg, icon(list, 1));
        assertEquals(R.drawable.csv, icon(list, 2));
        assertEquals(R.drawable.mp3, icon(list, 3));
        assertEquals(R.drawable.blank, icon(list, 4));
        assertEquals(R.drawable.blank, icon(list, 5));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.filePath).getVisibility());
        // The path line shows the parent folder with its trailing slash.
        assertEquals("Folder: /data/docs/", rows(list, R.id.filePath).get(0));
    }

    @Test
    public void entriesSortByNameIgnoringCaseAndFoldersCountTheirFiles() {
        FileEntry folder = new FileEntry("beta", "Folder", "/beta", 3, true, false);
        FileEntry file = new FileEntry("Alpha", "Size in bytes: 9", "/Alpha", 0, false, false);
        // Names compare ignoring case, with no folders-first rule here, so the file Alpha precedes
        // the folder beta.
        assertTrue(file.compareTo(folder) < 0);
        assertTrue(folder.compareTo(new FileEntry("BETA", "", "/BETA", 0, false, false)) == 0);
        // Folder details append the file count; file details are returned as given.
        assertEquals("Folder: 3 files", folder.getDetails());
        assertEquals("Size in bytes: 9", file.getDetails());
        try {
            // A null name is expected to throw IllegalArgumentException; the AssertionError thrown
            // below is not caught by this handler.
            new FileEntry(null, "", "/", 0, false, false).compareTo(file);
            throw new AssertionError("a null name must not compare");
        } catch (IllegalArgumentException expected) {
        }
    }
}
