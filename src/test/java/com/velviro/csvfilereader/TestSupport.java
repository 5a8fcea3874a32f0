package com.velviro.csvfilereader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Helpers shared by the Robolectric tests. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric's Paint leaves text bounds empty; the platform's span the measured text. Named in
     * robolectric.properties, so every test runs with the same shadows.
     */
    @Implements(Paint.class)
    public static class TextBoundsPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            bounds.set(0, 0, (int) measureText(text, start, end), 1);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of a toast that BaseActivity.showToast built. */
    static String toastText(Toast toast) {
        return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static String toast() {
        return toastText(ShadowToast.getLatestToast());
    }

    /**
     * Points external storage at dir. FileProvider keeps the roots it read in a static cache, which
     * outlives a test here, so the cache is emptied too.
     */
    static void useExternalStorage(File dir) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
