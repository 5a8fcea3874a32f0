/*
 * Holds one row of a file listing: name, path, folder and hidden flags, and a detail string that
 * for folders gains the file count. Entries compare by lowercased name, so sorting a list of them
 * orders it alphabetically without regard to case.
 */
package com.velviro.csvfilereader;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public final class FileEntry
    implements Comparable<Object>
{
    String name;
    boolean isFolder;
    String path;
    boolean hidden;
    private int fileCount;
    private String details;

    public FileEntry(String name, String details, String path, int fileCount, boolean isFolder, boolean hidden) {
        this.name      = name;
        this.details   = details;
        this.path      = path;
        this.isFolder  = isFolder;
        this.fileCount = fileCount;
        this.hidden    = hidden;
    }

    public final String getDetails() {
        return isFolder ? details + ": " + fileCount + " files" : details;
    }

    @Override
    public final int compareTo(Object another) {
        FileEntry other = (FileEntry)another;
        if (name != null) {
            return name.toLowerCase().compareTo(other.name.toLowerCase());
        } else {
            // An entry with a null name throws instead of comparing.
            throw new IllegalArgumentException();
        }
    }
}
