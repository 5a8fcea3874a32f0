/*
 * Tests CsvTable on plain JVM input, with no activity: each table is parsed from a UTF-8 byte
 * stream, with the first line either kept as headers or taken as data. Checks cover padding of
 * short lines, column letters, quoting, tab detection, load failure, both byte-order comparators
 * and the prefix table.
 */
package com.velviro.csvfilereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CsvTableTest {
    static CsvTable table(String text, boolean hasHeaderRow) {
        // The last argument names the charset the table is read in.
        return new CsvTable(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), hasHeaderRow, "UTF-8");
    }

    static List<String> row(CsvTable table, int index) {
        List<String> cells = new ArrayList<>();
        // Each parsed cell is kept as a byte array, so the bytes are turned back into text for
        // comparison.
        for (byte[] cell : table.rows.get(index)) {
            cells.add(new String(cell));
        }
        return cells;
    }

    @Test
    public void headerRowIsKeptApartAndShortLinesArePadded() {
        CsvTable t = table("Name,Price\nApple\nPear,2,extra\n", true);
        assertTrue(t.loaded);
        // The widest line, Pear,2,extra, sets three columns, and the header gains an empty third
        // name.
        assertEquals(3, t.columnCount);
        assertEquals(List.of("Name", "Price", ""), t.headers);
        assertEquals(2, t.rows.size());
        assertEquals(List.of("Apple", "", ""), row(t, 0));
        assertEquals(List.of("Pear", "2", "extra"), row(t, 1));
        // The expected widths equal the header lengths: Name 4, Price 5 and the empty third name
        // 0.
        assertArrayEquals(new int[] {4, 5, 0}, t.columnWidths);
    }

    @Test
    public void withoutHeaderRowTheFirstLineIsDataAndColumnsAreLettered() {
        // 28 columns run past Z, so names continue AA and AB as in a spreadsheet.
        CsvTable t = table(String.join(",", Collections.nCopies(28, "x")) + "\ny\n", false);
        assertEquals(2, t.rows.size());
        assertEquals("x", row(t, 0).get(27));
        assertEquals(List.of("y", ""), row(t, 1).subList(0, 2));
        assertEquals("A", t.columnNames.get(0));
        assertEquals("Z", t.columnNames.get(25));
        assertEquals("AA", t.columnNames.get(26));
        assertEquals("AB", t.columnNames.get(27));
    }

    @Test
    public void quotedDelimitersAndLineBreaksStayInTheirCell() {
        CsvTable t = table("a,b\n\"1,5\",\"two\nlines\"\n,x\n", false);
        assertEquals(List.of("1,5", "two\nlines"), row(t, 1));
        assertEquals(List.of("", "x"), row(t, 2));
    }

    @Test
    public void tabsAreDetectedWithoutACustomDelimiter() {
        // With tabs present the tab is taken as the delimiter, so commas stay inside cells.
        CsvTable t = table("k\tv, w\nx\ty, z\n", false);
        assertEquals(2, t.columnCount);
        assertEquals(List.of("x", "y, z"), row(t, 1));
    }

    @Test
    public void onlyANonEmptyStreamLoads() {
        // Built from a string argument rather than a stream, the table is expected not to load,
        // and an empty stream does not load either.
        assertFalse(new CsvTable("a,b", false, "UTF-8").loaded);
        assertFalse(table("", true).loaded);
    }

    @Test
    public void comparatorsOrderUnsignedBytesAndPutPrefixesFirst() {
        // Bytes compare unsigned: B (0x42) sorts before any lowercase letter, é in UTF-8 starts
        // with 0xC3 and so sorts after all ASCII, and ab sorts before abc because a prefix comes
        // first.
        CsvTable t = table("b\nab\n\u00e9\nabc\nB\n", false);
        Collections.sort(t.rows, new CsvTable.AscendingComparator(t, 0));
        assertEquals(List.of("B", "ab", "abc", "b", "\u00e9"),
                List.of(row(t, 0).get(0), row(t, 1).get(0), row(t, 2).get(0), row(t, 3).get(0), row(t, 4).get(0)));
        Collections.sort(t.rows, new CsvTable.DescendingComparator(t, 0));
        assertEquals(List.of("\u00e9", "b", "abc", "ab", "B"),
                List.of(row(t, 0).get(0), row(t, 1).get(0), row(t, 2).get(0), row(t, 3).get(0), row(t, 4).get(0)));
    }

    @Test
    public void prefixTableGivesLongestBorders() {
        // Each entry is the length of the longest proper prefix that is also a suffix up to that
        // index: abab ends in ab, giving 2, aabaab ends in aab, giving 3, and empty input gives an
        // empty table.
        assertArrayEquals(new int[] {0, 0, 1, 2}, CsvTable.prefixTable("abab".getBytes()));
        assertArrayEquals(new int[] {0, 1, 0, 1, 2, 3}, CsvTable.prefixTable("aabaab".getBytes()));
        assertArrayEquals(new int[0], CsvTable.prefixTable(new byte[0]));
    }
}
