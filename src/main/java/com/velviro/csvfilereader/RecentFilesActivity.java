/*
 * Shows the recently opened files whose paths are stored in preferences, built on BaseActivity's
 * drawer and toast. onCreate keeps paths whose files still exist as list entries and nulls the
 * rest in place, saving the array back only if something changed. A tap opens .csv and .tsv names
 * in CSVActivity, hands other files with a known MIME type to an external app through
 * FileProvider, and otherwise shows a toast. Back closes this screen at once, without
 * BaseActivity's double-press rule.
 */
package com.velviro.csvfilereader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentFilesActivity extends BaseActivity {
    private Toolbar toolbar;
    private ListView listView;
    private BaseAdapter adapter;
    private List<FileEntry> recentFiles = new ArrayList<>();
    private File selectedFile;

    /**
     * Content URIs are asked of the ContentResolver; anything else is looked up by its lowercased
     * extension, so "Data.PDF" is looked up as "pdf". The result may be null.
     */
    public final String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals("content")) {
            mimeType = this.context.getContentResolver().getType(uri);
        } else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
        }
        return mimeType;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any BaseActivity method that reads context is used.
        context = this;
        setContentView(R.layout.layout_recentfilesactivity);

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons' own colours.
        navigationView.setItemIconTintList(null);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        boolean needSaving = false;
        String[] storedPaths = FileUtils.loadStringArray(this.context.getString(R.string.recent_file), prefs);
        for (int i = 0; i < storedPaths.length; i++) {
            try {
                File f = new File(storedPaths[i]);
                if (f.exists()) {
                    // The size label is the fileSize string followed by the raw byte count from
                    // File.length.
                    this.recentFiles.add(new FileEntry(f.getName(), getString(R.string.fileSize) + f.length(), f.getAbsolutePath(), 0, false, false));
                } else {
                    needSaving = true;
                    // Cleared in place, so storedPaths keeps its length and the remaining entries
                    // keep their indexes.
                    storedPaths[i] = null;
                }
            } catch (Exception e) {
                // Any error while checking a path also drops that entry.
                needSaving = true;
                storedPaths[i] = null;
            }
        }
        // Drop entries for files that no longer exist
        if (needSaving) {
            FileUtils.saveStringArray(storedPaths, this.context.getString(R.string.recent_file), prefs);
        }
        this.listView = findViewById(R.id.recentFilesListView);
        this.adapter = new FileListAdapter(this, this.recentFiles, true);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FileEntry selectedEntry = (FileEntry) adapter.getItem(position);
                selectedFile = new File(selectedEntry.path);
                Uri uri = Uri.fromFile(selectedFile);
                String mimeType = getMimeType(uri);
                // Matched on the lowercased path, so "DATA.CSV" also counts.
                boolean isTable = selectedFile.toString().toLowerCase().endsWith(".csv") || selectedFile.toString().toLowerCase().endsWith(".tsv");
                if (mimeType == null && !isTable) {
                    // Duration index 1 gives a long toast.
                    showToast(context.getString(R.string.no_external_app_for_file_msg), Gravity.CENTER_VERTICAL, 1);
                } else if (isTable) {
                    // Reached with a .csv or .tsv name in any case, even when its type is
                    // unknown.
                    Intent intent = new Intent(context, CSVActivity.class);
                    BaseActivity.reopenRequested = true;
                    // mimeType may be null here; the table screen is chosen by file name alone.
                    intent.setDataAndType(Uri.fromFile(selectedFile), mimeType);
                    startActivity(intent);
                } else {
                    // Other file types are handed to an external app
                    try {
                        // getUriForFile throws if the authority or path is not served by a
                        // FileProvider; the catch below turns that, and a missing viewer app, into
                        // the toast.
                        Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", selectedFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(contentUri, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        showToast(context.getString(R.string.no_external_app_for_file_msg), Gravity.CENTER_VERTICAL, 1);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The list is built only in onCreate, so resuming does not reload it.
        super.onResume();
    }
}
