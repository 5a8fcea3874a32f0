package com.velviro.csvfilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static List<String> rows(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void launcherListsTheFoldersAndFilesOfAFolder() throws Exception {
        File top = tmp.getRoot();
        new File(top, "b_dir").mkdir();
        new File(top, "A_dir").mkdir();
        new FileOutputStream(new File(top, "z.txt")).write("12345".getBytes());
        new File(top, "Data.csv").createNewFile();
        File external = new File(top, "storage/emulated/0");
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velviro.csvfilereader");
        assertEquals(FileChooserActivity.class.getName(), launch.getComponent().getClassName());
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.FileChooserListView);
        String rootPath = "/" + top.getAbsolutePath().split("/")[1];
        assertEquals("Folder: " + rootPath, ((TextView) activity.findViewById(R.id.CurrentDir)).getText().toString());
        int topRow = rows(list, R.id.name).indexOf(top.getName());
        assertTrue(topRow >= 0);
        shadowOf(list).performItemClick(topRow);

        assertEquals(List.of("..", "A_dir", "b_dir", "storage", "Data.csv", "z.txt"), rows(list, R.id.name));
        assertEquals("Folder: 0 files", rows(list, R.id.details).get(1));
        assertEquals("Size in bytes: 5", rows(list, R.id.details).get(5));
    }
}
