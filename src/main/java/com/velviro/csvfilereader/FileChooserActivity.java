/*
 * A file browser that lists folders and files, opens .csv and .tsv files in CSVActivity, and hands
 * other files to outside apps through a FileProvider URI. onCreate picks the starting folder and
 * rootPath according to the SDK level, and an optional EXTENSIONS extra limits which files are
 * listed. showDirectory rebuilds the list for currentFile: a ".." entry first, then sorted
 * folders, then sorted files. Tapping a folder moves into it, and the back key climbs toward
 * rootPath, then cancels and finishes.
 */
package com.velviro.csvfilereader;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends BaseActivity {
	private ListView fileListView;
	private File currentFile;
	private File selectedFile;
	private FileFilter fileFilter;
	private BaseAdapter adapter;
	private TextView currentDirView;
	private ArrayList<String> extensions;
	private String rootPath;
	private String externalRootPath;
	private Toolbar toolbar;

	/**
	 * Rebuilds the whole list and click handler for one folder. On SDK 16 the header shows the
	 * absolute path; otherwise it shows the absolute file's path. Either way, an empty name (the
	 * filesystem root) is shown as "root".
	 */
	private void showDirectory(File directory) {
		setTitle(getString(R.string.app_name));

		// listFiles returns null for an unreadable folder. The for-each loop then throws, and the
		// surrounding catch leaves the list empty apart from "..".
		File[] dirs = directory.listFiles(fileFilter);
		if (Build.VERSION.SDK_INT == 16) {
			if (directory.getName().length() > 0) {
				currentDirView.setText(getString(R.string.folder) + directory.getAbsolutePath());
			} else {
				currentDirView.setText(getString(R.string.folder) + "root");
			}
		}
		else {
			// At the parent of external storage, the real listing is replaced by a single entry
			// for the external storage folder itself.
			if (directory.toString().equals(externalRootPath)) {
				File extDir = Environment.getExternalStorageDirectory();
				dirs = new File[] { new File(extDir.getAbsolutePath()) };
			}

			if (directory.getName().length() > 0) {
				currentDirView.setText(getString(R.string.folder) + directory.getAbsoluteFile().toString());
			}
			else {
				currentDirView.setText(getString(R.string.folder) + "root");
			}
		}

		List<FileEntry> dir = new ArrayList<>();
		List<FileEntry> fls = new ArrayList<>();

		try {
			for (File file : dirs) {

				if (file != null && file.isDirectory() && !file.isHidden()) {
					// The item count shown for a folder; it stays 0 when the folder cannot be
					// read.
					int numItems = 0;
					if (Build.VERSION.SDK_INT == 16) {
						try {
							numItems = file.listFiles().length;
						} catch (Exception ignored) {
							numItems = 0;
						}
					}
					else {
						if (file.toString().equals(externalRootPath)) {
							// the parent of the external storage folder is listed with a single entry
							numItems = 1;
						}
						else {
							try {
								File[] listFiles = file.listFiles();
								if (listFiles != null) {
									numItems = listFiles.length;
								}
							} catch (Exception ignored) {
								numItems = 0;
							}
						}
					}

					dir.add(new FileEntry(file.getName(), "Folder", file.getAbsolutePath(), numItems, true, false));
				}
				else if (file != null && !file.isHidden()){
					// A file's description is the fileSize label followed by its length in bytes.
					fls.add(new FileEntry(file.getName(), getString(R.string.fileSize) + file.length(), file.getAbsolutePath(), 0, false, false));
				}
			}
		} catch (Exception ignored) {
		}

		// Folders and files are sorted separately, and the folders then come first.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);

		FileEntry parentDir;
		// On SDK 16 the ".." entry appears whenever a parent exists. Otherwise it appears
		// everywhere except at rootPath, so the user cannot browse above it.
		if (Build.VERSION.SDK_INT == 16) {
			if (directory.getParentFile() != null) {
				parentDir = new FileEntry("..", "Parent Folder", directory.getParent(), 0, false, true);
				dir.add(0, parentDir);
			}
		}
		else {
			if (!directory.toString().equals(rootPath)) {
				parentDir = new FileEntry("..", "Parent Folder", directory.getParent(), 0, false, true);
				dir.add(0, parentDir);
			}
		}

		// A new adapter and listener are set on every navigation, so the list always matches
		// currentFile.
		adapter = new FileListAdapter(this, dir, false);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				FileEntry selectedFileEntry = (FileEntry) adapter.getItem(i);

				// The folder branch updates currentFile, so the back key later climbs from the
				// folder now shown.
				if (selectedFileEntry.isFolder || selectedFileEntry.hidden) {
					currentFile = new File(selectedFileEntry.path);
					showDirectory(currentFile);
				}
				else {
					selectedFile = new File(selectedFileEntry.path);
					Uri selectedUri = Uri.fromFile(selectedFile);
					String mimeType = getMimeType(selectedUri);
					boolean isTable = selectedFile.toString().toLowerCase().endsWith(".csv") || selectedFile.toString().toLowerCase().endsWith(".tsv");
					// An unknown MIME type stops every file from opening but .csv and .tsv, which the
					// viewer opens by name.
					if (mimeType == null && !isTable) {
						showToast(context.getString(R.string.no_external_app_for_file_msg), Gravity.CENTER_VERTICAL, 1);
					}
					else {
						// Tables go to CSVActivity with a file URI, and the MIME type may be null
						// here. The static reopenRequested flag is set before the activity starts.
						if (isTable) {
							Intent myIntent = new Intent(context, CSVActivity.class);
							BaseActivity.reopenRequested = true;
							myIntent.setDataAndType(selectedUri, mimeType);
							startActivity(myIntent);
						}
						else {
							try {
								// The authority is the package name plus ".provider".
								// getUriForFile throws for files outside the provider's configured
								// paths, and that case ends in the toast below.
								String authority = context.getApplicationContext().getPackageName() + ".provider";
								selectedUri = FileProvider.getUriForFile(context, authority, selectedFile);

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(selectedUri, mimeType);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (Exception e) {
								showToast(context.getString(R.string.no_external_app_for_file_msg), Gravity.CENTER_VERTICAL, 1);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * content URIs ask the ContentResolver. Other URIs map the lower-cased URL extension through
	 * MimeTypeMap, and the result is null when the extension is not known.
	 */
	public final String getMimeType(Uri uri) {
		String mimeType;
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);
		}
		else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		context = this;
		setContentView(R.layout.layout_filechooseractivity);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Request code 2 is the code that onRequestPermissionsResult checks.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
		}

		fileListView = findViewById(R.id.FileChooserListView);

		currentDirView = findViewById(R.id.CurrentDir);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setItemIconTintList(null);

		// When EXTENSIONS is given, folders always pass and files pass only if the text from their
		// last dot on is in the list. For example, "data.CSV" gives ".CSV", which does not match
		// ".csv". Without the extra, fileFilter stays null and every entry is listed.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getStringArrayList("EXTENSIONS") != null) {
				extensions = extras.getStringArrayList("EXTENSIONS");
				fileFilter = new FileFilter() {
					@Override
					public boolean accept(File file) {
						boolean ret = file.isDirectory();
						if (!ret) {
							if (file.getName().contains(".")) {
								int extDot = file.getName().lastIndexOf(".");
								String fileExt = file.getName().substring(extDot);
								ret = extensions.contains(fileExt);
							}
						}
						return ret;
					}
				};
			}
		}
		if (Build.VERSION.SDK_INT == 16) {
			currentFile = new File("/");
			rootPath = currentFile.toString();
		}
		else if (Build.VERSION.SDK_INT <= 23) {
			currentFile = new File("/");
			rootPath = currentFile.toString();
			externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			externalRootPath = externalRootPath.substring(0, externalRootPath.lastIndexOf("/"));
		}
		else {
			// Newer SDKs start at the top segment of the external storage path. For example,
			// "/storage/emulated/0" gives externalRootPath "/storage/emulated". The separator
			// search in "storage/emulated/0" finds index 7, so rootPath becomes "/storage".
			currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			rootPath = currentFile.toString();
			externalRootPath = rootPath.substring(0, rootPath.lastIndexOf("/"));
			int firstSeparator = rootPath.substring(1, rootPath.length()).indexOf('/');
			rootPath = rootPath.substring(0, firstSeparator + 1);
			currentFile = new File(rootPath);
		}
		showDirectory(currentFile);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves up one folder until rootPath or a folder with no parent is reached, then
			// it returns RESULT_CANCELED.
			if (!currentFile.toString().equals(rootPath) && currentFile.getParentFile() != null) {
				currentFile = currentFile.getParentFile();
				showDirectory(currentFile);
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			return true;
		} else {
			return (super.onKeyDown(keyCode, event));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a denial where the system would show a rationale opens this app's settings page and
		// closes the chooser. Every other result leaves the current list as it is.
		if (requestCode == 2 && grantResults.length > 0
				&& grantResults[0] != PackageManager.PERMISSION_GRANTED
				&& grantResults[0] == PackageManager.PERMISSION_DENIED
				&& ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			context.startActivity(intent);
			showToast(getString(R.string.file_access_permission_msg), Gravity.CENTER_VERTICAL, 1);
			finish();
		}
	}
}
