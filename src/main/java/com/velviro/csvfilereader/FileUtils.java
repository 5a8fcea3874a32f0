package com.velviro.csvfilereader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class FileUtils {
 
    /**
     * Returns the string encoding (UTF-16BE, UTF-16LE, UTF-8) 
     * of the specified input stream. If it returns UTF-8, it could be 
     * some other encoding as well.
     * 
     * @param in    stream of data to analyze
     */
    public static String detectEncoding(InputStream in, Context context) {
        int val;
        String encoding = context.getString(R.string.utf_8);
        try {
            // The buffer size matches the 26 bytes sampled. Bytes read here are consumed from in,
            // so callers need a fresh stream for the content.
            BufferedInputStream bin = new BufferedInputStream(in, 26);
            int pos = 0;
            // grab the first bytes
            int size = 26;
            int zeroesA = 0;
            int zeroesB = 0;
            byte[] buffer= new byte[size];
            
            // Bytes never read, as in a short stream, stay 0x01, which is neither zero nor a
            // byte-order-mark value.
            Arrays.fill(buffer, 0, buffer.length, (byte)0x01);
            val = bin.read();
            
            while(pos < size && val != -1) {
                buffer[pos] = (byte)val;
                // In UTF-16 text that is mostly ASCII, each character carries one zero byte: at
                // even offsets for big-endian, odd for little-endian.
                if (val == 0) {
                    // handle counting nulls
                    if (pos % 2 == 0) {  // if pos is even number and is null
                        zeroesA++;              
                    } else {            // count uneven numbers for a sum
                        zeroesB++;
                    }
                }
                val = bin.read();
                pos++;
            }
            
            // A byte-order mark takes precedence over the zero counts.
            if (buffer[0] == (byte)0xFE && buffer[1] == (byte)0xFF) {
                encoding = context.getString(R.string.utf_16be);
            } else if (buffer[0] == (byte)0xFF && buffer[1] == (byte)0xFE) {
                encoding = context.getString(R.string.utf_16le);
            } else if (zeroesA > zeroesB && ((float)zeroesA / pos) > 0.33) {
            	encoding = context.getString(R.string.utf_16be);
            } else if (zeroesB > zeroesA && ((float)zeroesB / pos) > 0.33) {
            	encoding = context.getString(R.string.utf_16le);
            }
        } catch(Exception exception) { ; }
        
        return(encoding);
    }

    /**
     * Reads the contents of a resource asset, for example an 
     * HTML file...
     * 
     * @param name  Name of the asset
     * @param defaultValue    Default value to return on error
     * @return      String containing the entire asset
     */
    public static String readAsset(String name, final String defaultValue, Context context) {
        String value = defaultValue;
        try (InputStream in = context.getResources().getAssets().open(name)) {  // ensure catch on inputstream read
            BufferedReader reader = 
                        new BufferedReader(new InputStreamReader(in, context.getString(R.string.utf_8)));
            StringBuilder sb = new StringBuilder();
            // Lines are joined with '\n' and no trailing newline, so original line endings are
            // normalized. An empty asset yields "".
            String line = reader.readLine();
            if (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                    while(line != null) {
                        sb.append('\n');
                        sb.append(line);
                        line = reader.readLine();
                }
            }        
            value = sb.toString();
        } catch(IOException ex) {
            return(defaultValue);
        }
        
        return(value);
    }
    
    /**
     * Saves a string array to SharedPreferences
     * @param array string array to save
     * @param arrayName name of the array
     * @param prefs the preferences to write to
     * @return If the save success, return true, the otherwise false
     */
    public static boolean saveStringArray(String[] array, String arrayName, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        for(int i = 0; i < array.length; i++) {
            // Nulls are skipped and the rest are renumbered contiguously. For example, {"a", null,
            // "b"} is stored as name_0="a", name_1="b", name_SIZE=2.
            if (array[i] != null) {
	            editor.putString(arrayName + "_" + count, array[i]);
	            count++;
            }
        }
        // load reads only up to SIZE, so leftover higher indexes from an earlier save are ignored.
        editor.putInt(arrayName + "_SIZE", count);
        return editor.commit();
    }
      
    /**
     * Loads a string array from SharedPreferences
     * @param arrayName name of the array
     * @param prefs the preferences to read from
     * @return array
     */
    public static String[] loadStringArray(String arrayName, SharedPreferences prefs) {
        // A missing SIZE key yields an empty array.
        int size = prefs.getInt(arrayName + "_SIZE", 0); 
        String array[] = new String[size];
        for(int i = 0; i < size; i++) {
            array[i] = prefs.getString(arrayName + "_" + i, null);
        }
        return array;
    }
}
