/*
 * Drives the app's screens under Robolectric: the navigation drawer, the back-press exit, toasts,
 * the recent files list and the about pages. Robolectric draws nothing, so the helpers search the
 * view tree, click drawer items, step scroll animations frame by frame and build swipes from raw
 * touch events. Time moves only when the main looper is idled through TestSupport.idle. The viewer
 * tests make AsyncTasks run inline so a small CSV is loaded before the activity is used, and the
 * static BaseActivity.reopenRequested flag is cleared after each file this suite opens.
 */
package com.velviro.csvfilereader;

import static com.velviro.csvfilereader.TestSupport.idle;
import static com.velviro.csvfilereader.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Gives each test its own fresh files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches depth first, testing a parent before its children, and returns the first match or
     * null when nothing matches.
     */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickNavItem(View drawer, int id) {
        // An id with no menu item makes find return null, so the click then ends the test with a
        // NullPointerException.
        find(drawer, v -> v instanceof NavigationMenuItemView
                && ((NavigationMenuItemView) v).getItemData().getItemId() == id).performClick();
    }

    /** Runs the scroll animation that a draw pass would, since Robolectric draws nothing. */
    static void settle(View view) {
        // Sixty passes of 16 ms each, about one second at sixty frames per second, give drawer and
        // page scrolls time to reach their end.
        for (int i = 0; i < 60; i++) {
            view.computeScroll();
            idle(16);
        }
    }

    /** Opens the drawer through the toolbar's toggle and lets its animation settle. */
    static DrawerLayout openDrawer(BaseActivity activity) {
        // The toggle has no id of its own, so it is found by its content description.
        find(activity.findViewById(R.id.toolbar),
                v -> "Open navigation drawer".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        settle(drawer);
        return drawer;
    }

    @Test
    public void drawerOpensFromTheToolbarAndStartsTheOtherScreens() {
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        DrawerLayout drawer = openDrawer(chooser);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        clickNavItem(drawer, R.id.nav_recent_files);
        Intent recent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(RecentFilesActivity.class.getName(), recent.getComponent().getClassName());
        // Comparing the whole flag set proves CLEAR_TASK is the only flag on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, recent.getFlags());
        clickNavItem(drawer, R.id.nav_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        // Starting another screen closes the drawer, and its close animation must run before the
        // drawer reports itself shut.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    CSVActivity viewer() throws Exception {
        // Background work now runs on the calling thread, so the file is parsed before open
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File f = tmp.newFile("v.csv");
        java.nio.file.Files.write(f.toPath(), "a,b\n".getBytes());
        return CSVActivityTest.open(Uri.fromFile(f), "text/csv");
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPressWithinFourSeconds() throws Exception {
        CSVActivity a = viewer();
        DrawerLayout drawer = openDrawer(a);
        // With the drawer open, the first back press only closes it and does not count toward
        // exiting.
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());

        a.onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertFalse(a.isFinishing());
        // Moving the earlier press 5000 ms into the past puts it outside the four-second window,
        // so the next press shows the hint again instead of exiting, and only the press after that
        // finishes.
        a.lastBackPressTime -= 5000;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Exiting cancels the hint toast that was still showing.
        assertTrue(shadowOf(a.lastToast).isCancelled());
    }

    @Test
    public void showToastReplacesTheLastOneWithItsGravityAndLength() throws Exception {
        CSVActivity a = viewer();
        // lastToast is set by hand because showToast cancels the previous toast but, as the later
        // asserts show, does not store the new one, leaving that to the caller.
        a.lastToast = a.showToast("first", 0, 0);
        Toast second = a.showToast("second", Gravity.CENTER_VERTICAL, 1);
        assertTrue(shadowOf(a.lastToast).isCancelled());
        assertEquals("second", TestSupport.toastText(second));
        assertEquals(Gravity.CENTER_VERTICAL, second.getGravity());
        // A length argument of 1 gives LENGTH_LONG and 0 gives LENGTH_SHORT.
        assertEquals(Toast.LENGTH_LONG, second.getDuration());
        assertEquals(Toast.LENGTH_SHORT, a.lastToast.getDuration());
        assertTrue(a.lastToast.getGravity() != Gravity.CENTER_VERTICAL);
    }

    @Test
    public void recentFilesListsStoredFilesAndDropsMissingOnes() throws Exception {
        File a = tmp.newFile("a.csv");
        File b = tmp.newFile("b.qqq");
        File named = tmp.newFile("Bob's list.tsv");
        // The recent list lives in the "CSV Grid" preferences under "recent_file", which
        // RecentFilesActivity reads.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CSV Grid", 0);
        // gone.csv is never created, so it stands for a file deleted after it was opened.
        FileUtils.saveStringArray(new String[] {a.getAbsolutePath(), tmp.getRoot() + "/gone.csv", b.getAbsolutePath(),
                named.getAbsolutePath()}, "recent_file", prefs);
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        ListView list = recent.findViewById(R.id.recentFilesListView);
        String folder = "Folder: " + tmp.getRoot().getAbsolutePath() + "/";
        // Only existing files are listed, in their stored order, with the parent folder and a
        // trailing slash underneath each.
        assertEquals(List.of("a.csv", "b.qqq", "Bob's list.tsv"), FileChooserActivityTest.rows(list, R.id.name));
        assertEquals(List.of(folder, folder, folder), FileChooserActivityTest.rows(list, R.id.filePath));
        // The missing path is also dropped from storage, leaving three entries.
        assertEquals(3, FileUtils.loadStringArray("recent_file", prefs).length);

        shadowOf(list).performItemClick(0);
        Intent viewer = shadowOf(recent).getNextStartedActivity();
        assertEquals(CSVActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(a), viewer.getData());
        // The flag is static, so it is cleared here before the next open.
        BaseActivity.reopenRequested = false;
        // No activity handles the .qqq extension, so a toast replaces the start.
        shadowOf(list).performItemClick(1);
        assertEquals("No app can open this file", toast());
        shadowOf(list).performItemClick(2);
        // A name with a space and an apostrophe still opens as its file URI.
        assertEquals(Uri.fromFile(named), shadowOf(recent).getNextStartedActivity().getData());
        BaseActivity.reopenRequested = false;
    }

    static void swipe(View view, float fromX, float toX) {
        // Down, two moves and up, 100 ms apart at a fixed height; the halfway move gives the view
        // movement to track before the finger lifts.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void aboutShowsVersionLicenceAndPagesWithTabsAndSwipes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Lets the work posted during setup run so that the views are laid out and have a width.
        idle(100);
        assertEquals("Version 2.9 (May 18, 2019)", ((TextView) about.findViewById(R.id.main_revision)).getText().toString());
        String html = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(html.contains("Version 2.9"));
        // The commit placeholder in the page source is replaced before the HTML is loaded.
        assertFalse(html.contains("!COMMITID!"));

        View logo = about.findViewById(R.id.logo);
        // Clears any animation started at launch, so the click must start a new one.
        logo.clearAnimation();
        logo.performClick();
        assertNotNull(logo.getAnimation());

        TabHost tabs = about.findViewById(android.R.id.tabhost);
        FlingViewGroup pages = about.findViewById(R.id.fling_view_group);
        int width = pages.getWidth();
        assertTrue(width > 0);
        // Each page is one view width wide, so tab n scrolls to n times the width.
        tabs.setCurrentTab(1);
        settle(pages);
        assertEquals(width, pages.getScrollX());

        tabs.setCurrentTab(0);
        settle(pages);
        assertEquals(0, pages.getScrollX());
        // Swiping right to left moves to the next page and also selects its tab.
        swipe(pages, width - 20, 20);
        settle(pages);
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(width, pages.getScrollX());
        swipe(pages, 20, width - 20);
        settle(pages);
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(about.isFinishing());
        // Swiping right on the first page finishes the activity during the gesture itself, so no
        // settling is needed.
        swipe(pages, 20, width - 20);
        assertTrue(about.isFinishing());
    }
}
