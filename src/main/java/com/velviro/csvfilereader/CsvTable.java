/*
 * Parses a delimited text stream into memory with univocity's CsvParser, which detects the
 * delimiter, line separator and quoting, and stores each row as an array of byte arrays, one per
 * cell. The first parsed line always becomes headers; with hasHeaderRow it is left out of rows,
 * otherwise it is also the first data row. normalize then pads every row to the widest line's
 * column count and builds spreadsheet-style column names and starting widths. The static helpers
 * and comparators work on the same byte cells for searching, case folding and sorting by a column.
 */
package com.velviro.csvfilereader;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class CsvTable {
    public final int slotZero = 0;
    public final int slotOne = 1;
    public final int slotTwo = 2;
    public String charsetName;
    public boolean hasHeaderRow;
    public ArrayList<byte[][]> rows;
    public ArrayList<String> headers;
    public ArrayList<String> columnNames;
    public int[] columnWidths;
    public int[] cursorIndices;
    public boolean loaded;
    private char delimiter;
    private String customDelimiter;
    int columnCount = 0;

    /**
     * Only an InputStream is parsed; any other argument leaves rows null and loaded false. A bad
     * charset name or any parse failure is swallowed, and loaded then stays false.
     */
    public CsvTable(Object in, boolean hasHeaderRow, String charsetName) {
        this.loaded = false;
        this.hasHeaderRow = hasHeaderRow;
        this.charsetName = charsetName;
        if (in instanceof InputStream) {
            InputStream inputStream = (InputStream) in;
            try {
                parse(new BufferedReader(new InputStreamReader(inputStream, this.charsetName)));
                this.loaded = true;
            } catch (Exception ignored) {
            }
        }
    }

    // Prefix (failure) table for KMP substring search
    static int[] prefixTable(byte[] p) {
        // prefix[i] is the length of the longest proper prefix of p that also ends at i. Example
        // "ABAB": i=1 'B'≠'A' gives 0; i=2 'A' matches p[0] gives 1; i=3 'B' matches p[1] gives 2,
        // so [0,0,1,2]. An empty pattern gives an empty array.
        int[] prefix = new int[p.length];
        int k = 0;
        for (int i = 1; i < p.length; i++) {
            while (k > 0 && p[k] != p[i]) {
                k = prefix[k - 1];
            }
            if (p[k] == p[i]) {
                k++;
            }
            prefix[i] = k;
        }
        return prefix;
    }

    // Pads short rows and headers to columnCount and builds column names and widths
    private void normalize() {
        int rowCount = this.rows.size();
        this.columnWidths = new int[this.columnCount];
        this.cursorIndices = new int[this.columnCount];
        for (int i = 0; i < rowCount; i++) {
            byte[][] row = this.rows.get(i);
            int cellCount = row.length;
            if (cellCount < this.columnCount) {
                byte[][] paddedRow = new byte[this.columnCount][];
                if (cellCount < this.columnCount) {
                    for (int k = 0; k < this.columnCount; k++) {
                        if (k < cellCount) {
                            paddedRow[k] = row[k];
                        } else {
                            // After this every row has exactly columnCount cells, so indexing by
                            // any column never goes out of range.
                            paddedRow[k] = "".getBytes();
                        }
                    }
                }
                // The padded row replaces the original at the same index, so row order is kept.
                this.rows.remove(i);
                this.rows.add(i, paddedRow);
            }
        }
        if (this.headers.size() < this.columnCount) {
            int k = this.headers.size();
            while (k < this.columnCount) {
                this.headers.add("");
                k++;
            }
        }
        // Spreadsheet-style column names: A..Z, AA, AB, ...
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.columnCount; i++) {
            // Example: i=0 gives "A" and i=25 gives "Z"; i=26 appends 'A', then n becomes 0 and
            // appends 'A', giving "AA"; i=27 appends 'B' then 'A', which reversed gives "AB".
            for (int n = i; n >= 0; n = (n / 26) - 1) {
                sb.append((char) ((n % 26) + 65));
            }
            sb = sb.reverse();
            this.columnNames.add(sb.toString());
            sb = new StringBuilder();
        }
        for (int idx = 0; idx < this.columnCount; idx++) {
            String value = this.headers.get(idx);
            // The parser can yield null for an empty field; it is replaced so later readers of
            // headers get an empty string.
            if (value == null) {
                value = "";
                this.headers.remove(idx);
                this.headers.add(idx, "");
            }
            // The starting width of a column is its header's character count, so unnamed columns
            // start at 0.
            this.columnWidths[idx] = value.length();
        }
    }

    private void parse(Reader reader) {
        this.rows = new ArrayList<>();
        CsvParserSettings settings = new CsvParserSettings();
        if (this.customDelimiter == null) {
            settings.setDelimiterDetectionEnabled(true);
        } else {
            settings.getFormat().setDelimiter(this.delimiter);
        }
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setQuoteDetectionEnabled(true);
        CsvParser parser = new CsvParser(settings);
        parser.beginParsing(reader);
        // An empty stream makes this null. Building the list from it then throws, which the
        // constructor catches, leaving loaded false.
        String[] headerRow = parser.parseNext();
        this.headers = new ArrayList<>(Arrays.asList(headerRow));
        this.columnNames = new ArrayList<>();
        if (this.hasHeaderRow) {
            // columnCount becomes the longest line, header included, so rows can be padded to it
            // later.
            if (this.columnCount < headerRow.length) {
                this.columnCount = headerRow.length;
            }
            String[] nextLine = parser.parseNext();
            while (nextLine != null) {
                if (this.columnCount < nextLine.length) {
                    this.columnCount = nextLine.length;
                }
                byte[][] row = new byte[nextLine.length][];
                for (int i = 0; i < nextLine.length; i++) {
                    if (nextLine[i] != null) {
                        // getBytes uses the platform default charset, not charsetName; CsvAdapter
                        // decodes cells with the same default.
                        row[i] = nextLine[i].getBytes();
                    } else {
                        row[i] = "".getBytes();
                    }
                }
                this.rows.add(row);
                nextLine = parser.parseNext();
            }
        } else if (headerRow != null) {
            // Without a header row the first line is data as well
            String[] nextLine = headerRow;
            do {
                byte[][] row = new byte[nextLine.length][];
                if (this.columnCount < nextLine.length) {
                    this.columnCount = nextLine.length;
                }
                for (int i = 0; i < nextLine.length; i++) {
                    if (nextLine[i] != null) {
                        row[i] = nextLine[i].getBytes();
                    } else {
                        row[i] = "".getBytes();
                    }
                }
                this.rows.add(row);
                nextLine = parser.parseNext();
            } while (nextLine != null);
        }
        // Runs after all lines are read, because padding needs the final columnCount.
        normalize();
    }

    // Lower-cases ASCII 'A'..'Z' only
    static byte[] toLowerAscii(byte[] b) {
        byte[] bl = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            if (b[i] <= 64 || b[i] >= 91) {
                bl[i] = b[i];
            } else {
                bl[i] = (byte) (b[i] | 32);
            }
        }
        return bl;
    }

    /**
     * Orders rows by the chosen column's bytes, compared as unsigned values, with a shorter prefix
     * first. Example: "ab" vs "abc" gives -1, and "b" vs "a" gives 1; bytes 128 and up sort after
     * ASCII.
     */
    public static final class AscendingComparator implements Comparator<byte[][]> {
        final int column;
        final CsvTable table;

        public AscendingComparator(CsvTable table, int column) {
            this.table = table;
            this.column = column;
        }

        @Override
        public final int compare(byte[][] row1, byte[][] row2) {
            byte[] bytes1 = row1[this.column];
            byte[] bytes2 = row2[this.column];
            int len1 = bytes1.length;
            int len2 = bytes2.length;
            for (int i = 0; i < len1 && i < len2; i++) {
                int b1 = bytes1[i] & 255;
                int b2 = bytes2[i] & 255;
                if (b1 != b2) {
                    return b1 - b2;
                }
            }
            return len1 - len2;
        }
    }

    /**
     * Exact reverse of AscendingComparator: "abc" comes before "ab", and equal cells give 0.
     */
    public static final class DescendingComparator implements Comparator<byte[][]> {
        final int column;
        final CsvTable table;

        public DescendingComparator(CsvTable table, int column) {
            this.table = table;
            this.column = column;
        }

        @Override
        public final int compare(byte[][] row1, byte[][] row2) {
            byte[] bytes1 = row1[this.column];
            byte[] bytes2 = row2[this.column];
            int len1 = bytes1.length;
            int len2 = bytes2.length;
            for (int i = 0; i < len1 && i < len2; i++) {
                int b1 = bytes1[i] & 255;
                int b2 = bytes2[i] & 255;
                if (b1 != b2) {
                    return b2 - b1;
                }
            }
            return len2 - len1;
        }
    }
}
