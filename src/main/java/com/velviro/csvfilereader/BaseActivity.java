/*
 * Base activity for the app's screens, handling the navigation drawer menu, the app's custom toast
 * and a press-back-twice-to-exit rule. Subclasses must set context before any of these run,
 * because showToast and the menu handler build toasts and intents from it. The toast shown by
 * onBackPressed is kept in lastToast, so a later showToast or a second back press can cancel it.
 * progressDialog and reopenRequested are static, so they are shared by every screen built on this
 * class.
 */
package com.velviro.csvfilereader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so one dialog slot is shared by all activities; dismissProgressDialog closes
     * whichever dialog was stored here last.
     */
    public static ProgressDialog progressDialog;
    /**
     * Static flag shared across screens; RecentFilesActivity sets it to true just before starting
     * CSVActivity.
     */
    protected static boolean reopenRequested = false;
    /**
     * Assigned by subclasses in onCreate, as RecentFilesActivity does with this; showToast and
     * onNavigationItemSelected use it for toasts and intents.
     */
    protected Context context;
    private final Handler handler = new Handler();
    /**
     * Time in milliseconds of the back press that showed the exit hint; reset to 0 in onCreate, so
     * the first press only shows the hint.
     */
    protected long lastBackPressTime;
    /**
     * Only onBackPressed stores a toast here; showToast cancels it before showing a new one, and
     * the exit path cancels it too.
     */
    protected Toast lastToast;

    /**
     * Any exception from dismiss is swallowed, so calling this when the dialog can no longer be
     * dismissed does not crash.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a toast from the toast_info layout with message as its text. A gravity of 0 or less
     * keeps the default position, durationIdx 0 gives a short toast and any other value a long
     * one. If inflating or showing fails, the error is swallowed and the unshown toast is still
     * returned. The caller must store the result in lastToast for a later call to cancel it.
     */
    public final Toast showToast(String message, int gravity, int durationIdx) {
        if (this.lastToast != null) {
            this.lastToast.cancel();
        }
        Toast toast = new Toast(this.context);
        try {
            View layout = getLayoutInflater().inflate(R.layout.toast_info, findViewById(R.id.toast_info_id));
            ((TextView) layout.findViewById(R.id.toast_text)).setText(message);
            if (gravity > 0) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.setDuration(durationIdx != 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception ignored) {
        }
        return toast;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_about) {
            Intent intent = new Intent(this.context, AboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (id == R.id.nav_recent_files) {
            Intent intent = new Intent(this.context, RecentFilesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (id == R.id.nav_close) {
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (new Date().getTime() - this.lastBackPressTime < 4000) {
            // Second press within the interval exits
            if (this.lastToast != null) {
                this.lastToast.cancel();
            }
            super.onBackPressed();
            finish();
        } else {
            this.lastBackPressTime = new Date().getTime();
            this.lastToast = showToast(this.context.getString(R.string.press_again_to_exit_msg), 0, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at 0, so the first back press on a new screen is always more than 4000 ms after
        // it.
        this.lastBackPressTime = 0;
    }
}
