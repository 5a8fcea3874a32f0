/*
 * Checks FileUtils' encoding detection and its SharedPreferences string-array storage, with
 * Robolectric supplying the application Context both need. Encoding cases pass raw byte arrays
 * through one helper into detectEncoding, while the storage test saves twice under one key to show
 * how a shorter save with a null changes what is stored and loaded.
 */
package com.velviro.csvfilereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the bytes in a fresh stream on each call, so every case is read from its first byte.
     */
    String detect(byte[] bytes) {
        return FileUtils.detectEncoding(new ByteArrayInputStream(bytes), context);
    }

    @Test
    public void detectEncodingReadsByteOrderMarksThenZeroBytes() throws Exception {
        // FE FF picks big-endian even though the bytes after it contain no zeros, so the byte
        // order mark is checked before any zero counting.
        assertEquals("UTF-16BE", detect(new byte[] {(byte) 0xFE, (byte) 0xFF, 'a', 'b'}));
        // FF FE wins here although the zeros that follow would fit either byte order.
        assertEquals("UTF-16LE", detect(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 0, 0, 0}));
        // Java's UTF-16BE and UTF-16LE charsets write no byte order mark, so these two are told
        // apart only by where the zero high bytes fall: 11 ASCII characters give 22 bytes, 11 of
        // them zero.
        assertEquals("UTF-16BE", detect("id,name\n1,x".getBytes("UTF-16BE")));
        assertEquals("UTF-16LE", detect("id,name\n1,x".getBytes("UTF-16LE")));
        // The accented letter becomes two non-zero bytes, so there are no zeros and the default
        // UTF-8 is returned.
        assertEquals("UTF-8", detect("id,name\n1,\u00e9".getBytes("UTF-8")));
        // One zero in seven bytes is under the third the counts need.
        assertEquals("UTF-8", detect(new byte[] {'a', 'b', 'c', 'd', 'e', 'f', 0}));
        // Empty input falls back to UTF-8 rather than failing.
        assertEquals("UTF-8", detect(new byte[0]));
    }

    @Test
    public void stringArraysSkipNullsAndLoadUpToTheStoredSize() {
        SharedPreferences prefs = context.getSharedPreferences("test", 0);
        // A key with nothing stored loads as an empty array, not null.
        assertEquals(0, FileUtils.loadStringArray("list", prefs).length);
        FileUtils.saveStringArray(new String[] {"a", "b", "c"}, "list", prefs);
        // The null is skipped, so "y" moves up to index 1 and the size drops to 2; loading exactly
        // two items after the earlier save of three shows that reading stops at the stored size.
        FileUtils.saveStringArray(new String[] {"x", null, "y"}, "list", prefs);
        assertEquals(2, prefs.getInt("list_SIZE", 0));
        assertEquals("y", prefs.getString("list_1", null));
        assertArrayEquals(new String[] {"x", "y"}, FileUtils.loadStringArray("list", prefs));
    }
}
