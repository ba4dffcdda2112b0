// Part of the replacement cloud server: builds the growth reference database grow_normal.db (SQLite file format) from WHO growth-standard figures.
package com.lorsalix.mamamia.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a small read-only SQLite database with the two tables GrowthGraphAct reads by column
 * position: grow_normal (one row per week of age and sex 0 = boy, 1 = girl) and time_explain
 * (one row per week). Ranges are the WHO median -2 SD .. +2 SD, linearly interpolated between the
 * tabulated months; head circumference is tabulated to 60 months and held after that.
 */
final class GrowthDb {

    private static final int PAGE_SIZE = 4096;
    private static final int WEEKS = 289;

    private static final String GROW_SQL = "CREATE TABLE grow_normal(key TEXT, sex INTEGER, label TEXT, "
            + "height_range TEXT, height_value REAL, weight_range TEXT, weight_value REAL, "
            + "head_range TEXT, head_value REAL)";
    private static final String EXPLAIN_SQL = "CREATE TABLE time_explain(key TEXT, title TEXT, text TEXT, "
            + "height_upper TEXT, height_lower TEXT, weight_upper TEXT, weight_lower TEXT, "
            + "head_upper TEXT, head_lower TEXT, month_label TEXT)";

    // month, then -2 SD, median, +2 SD
    private static final double[][] BOY_HEIGHT = {
            {0, 46.1, 49.9, 53.7}, {1, 50.8, 54.7, 58.6}, {2, 54.4, 58.4, 62.4}, {3, 57.3, 61.4, 65.5},
            {4, 59.7, 63.9, 68.0}, {5, 61.7, 65.9, 70.1}, {6, 63.3, 67.6, 71.9}, {9, 67.5, 72.0, 76.5},
            {12, 71.0, 75.7, 80.5}, {18, 76.9, 82.3, 87.7}, {24, 81.0, 87.1, 93.2}, {36, 88.7, 96.1, 103.5},
            {48, 94.9, 103.3, 111.7}, {60, 100.7, 110.0, 119.2}, {72, 106.1, 116.0, 125.8}};
    private static final double[][] GIRL_HEIGHT = {
            {0, 45.4, 49.1, 52.9}, {1, 49.8, 53.7, 57.6}, {2, 53.0, 57.1, 61.1}, {3, 55.6, 59.8, 64.0},
            {4, 57.8, 62.1, 66.4}, {5, 59.6, 64.0, 68.5}, {6, 61.2, 65.7, 70.3}, {9, 65.3, 70.1, 75.0},
            {12, 68.9, 74.0, 79.2}, {18, 74.9, 80.7, 86.5}, {24, 80.0, 86.4, 92.9}, {36, 87.4, 95.1, 102.7},
            {48, 94.1, 102.7, 111.3}, {60, 99.9, 109.4, 118.9}, {72, 104.9, 115.1, 125.4}};
    private static final double[][] BOY_WEIGHT = {
            {0, 2.5, 3.3, 4.4}, {1, 3.4, 4.5, 5.8}, {2, 4.3, 5.6, 7.1}, {3, 5.0, 6.4, 8.0},
            {4, 5.6, 7.0, 8.7}, {5, 6.0, 7.5, 9.3}, {6, 6.4, 7.9, 9.8}, {9, 7.1, 8.9, 11.0},
            {12, 7.7, 9.6, 12.0}, {18, 8.8, 10.9, 13.7}, {24, 9.7, 12.2, 15.3}, {36, 11.3, 14.3, 18.3},
            {48, 12.7, 16.3, 21.2}, {60, 14.1, 18.3, 24.2}, {72, 15.9, 20.5, 27.1}};
    private static final double[][] GIRL_WEIGHT = {
            {0, 2.4, 3.2, 4.2}, {1, 3.2, 4.2, 5.5}, {2, 3.9, 5.1, 6.6}, {3, 4.5, 5.8, 7.5},
            {4, 5.0, 6.4, 8.2}, {5, 5.4, 6.9, 8.8}, {6, 5.7, 7.3, 9.3}, {9, 6.5, 8.2, 10.5},
            {12, 7.0, 8.9, 11.5}, {18, 8.1, 10.2, 13.2}, {24, 9.0, 11.5, 14.8}, {36, 10.8, 13.9, 18.1},
            {48, 12.3, 16.1, 21.5}, {60, 13.7, 18.2, 24.9}, {72, 15.0, 20.2, 28.0}};
    private static final double[][] BOY_HEAD = {
            {0, 31.9, 34.5, 37.0}, {1, 34.9, 37.3, 39.6}, {2, 36.8, 39.1, 41.5}, {3, 38.1, 40.5, 42.9},
            {4, 39.2, 41.6, 44.0}, {5, 40.1, 42.6, 45.0}, {6, 40.9, 43.3, 45.8}, {9, 42.5, 45.0, 47.5},
            {12, 43.5, 46.1, 48.6}, {18, 44.9, 47.4, 50.0}, {24, 45.7, 48.3, 50.9}, {36, 47.0, 49.5, 52.1},
            {48, 47.7, 50.3, 52.9}, {60, 48.3, 50.9, 53.5}};
    private static final double[][] GIRL_HEAD = {
            {0, 31.5, 33.9, 36.2}, {1, 34.2, 36.5, 38.9}, {2, 35.8, 38.3, 40.7}, {3, 37.1, 39.5, 42.0},
            {4, 38.1, 40.6, 43.1}, {5, 38.9, 41.5, 44.0}, {6, 39.6, 42.2, 44.8}, {9, 41.2, 43.8, 46.4},
            {12, 42.2, 44.9, 47.6}, {18, 43.6, 46.2, 48.9}, {24, 44.6, 47.2, 49.9}, {36, 45.8, 48.5, 51.2},
            {48, 46.7, 49.3, 52.0}, {60, 47.2, 49.9, 52.6}};

    private GrowthDb() {
    }

    static byte[] build() {
        List<byte[]> growRows = new ArrayList<>();
        for (int sex = 0; sex <= 1; sex++) {
            for (int week = 0; week < WEEKS; week++) {
                double month = week * 7 / 30.4375;
                double[] h = at(sex == 0 ? BOY_HEIGHT : GIRL_HEIGHT, month);
                double[] w = at(sex == 0 ? BOY_WEIGHT : GIRL_WEIGHT, month);
                double[] c = at(sex == 0 ? BOY_HEAD : GIRL_HEAD, month);
                growRows.add(record(sex + "_" + week, (long) sex, "Week " + week,
                        range(h), round(h[1]), range(w), round(w[1]), range(c), round(c[1])));
            }
        }
        List<byte[]> explainRows = new ArrayList<>();
        for (int week = 0; week < WEEKS; week++) {
            explainRows.add(record(String.valueOf(week), "Week " + week, "Within the usual range.",
                    "Taller than usual.", "Shorter than usual.", "Heavier than usual.", "Lighter than usual.",
                    "Head larger than usual.", "Head smaller than usual.", "Month " + week / 4));
        }

        List<byte[]> pages = new ArrayList<>();
        pages.add(null); // page 1: sqlite_master, written last
        int growRoot = addTable(pages, growRows);
        int explainRoot = addTable(pages, explainRows);
        List<byte[]> master = new ArrayList<>();
        master.add(record("table", "grow_normal", "grow_normal", (long) growRoot, GROW_SQL));
        master.add(record("table", "time_explain", "time_explain", (long) explainRoot, EXPLAIN_SQL));
        pages.set(0, leafPage(cells(master, 1, master.size()), 100));
        writeHeader(pages.get(0), pages.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream(pages.size() * PAGE_SIZE);
        for (byte[] page : pages)
            out.write(page, 0, PAGE_SIZE);
        return out.toByteArray();
    }

    private static double[] at(double[][] table, double month) {
        double[] result = new double[3];
        for (int i = 0; i < table.length; i++) {
            if (i == table.length - 1 || month <= table[i][0]) {
                for (int k = 0; k < 3; k++)
                    result[k] = table[i][k + 1];
                return result;
            }
            if (month < table[i + 1][0]) {
                double t = (month - table[i][0]) / (table[i + 1][0] - table[i][0]);
                for (int k = 0; k < 3; k++)
                    result[k] = table[i][k + 1] + t * (table[i + 1][k + 1] - table[i][k + 1]);
                return result;
            }
        }
        return result;
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static String range(double[] v) {
        return String.format(Locale.US, "%.1f-%.1f", v[0], v[2]);
    }

    /** Lays the rows out on leaf pages, with one interior root above them when they need more than one. */
    private static int addTable(List<byte[]> pages, List<byte[]> rows) {
        List<List<byte[]>> leaves = new ArrayList<>();
        List<Long> lastRowids = new ArrayList<>();
        List<byte[]> cells = cells(rows, 1, rows.size());
        List<byte[]> current = new ArrayList<>();
        int used = 8;
        for (int i = 0; i < cells.size(); i++) {
            byte[] cell = cells.get(i);
            // Records never spill onto overflow pages, as SQLite does for large payloads; every
            // cell has to fit whole in one page, and a cell that does not ends in the page
            // overflow exception.
            if (used + cell.length + 2 > PAGE_SIZE) {
                leaves.add(current);
                lastRowids.add((long) i);
                current = new ArrayList<>();
                used = 8;
            }
            current.add(cell);
            used += cell.length + 2;
        }
        leaves.add(current);
        if (leaves.size() == 1) {
            pages.add(leafPage(current, 0));
            return pages.size();
        }
        // Only one interior level is built above the leaves. SQLite adds further levels when the
        // root's pointer cells no longer fit one page; here that case ends in the page overflow
        // exception instead.
        int root = pages.size() + 1;
        pages.add(null);
        List<Integer> leafNumbers = new ArrayList<>();
        for (List<byte[]> leaf : leaves) {
            pages.add(leafPage(leaf, 0));
            leafNumbers.add(pages.size());
        }
        List<byte[]> pointers = new ArrayList<>();
        for (int i = 0; i < leaves.size() - 1; i++) {
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            int child = leafNumbers.get(i);
            cell.write(child >>> 24);
            cell.write(child >>> 16);
            cell.write(child >>> 8);
            cell.write(child);
            varint(cell, lastRowids.get(i));
            pointers.add(cell.toByteArray());
        }
        byte[] page = btreePage(pointers, 0, 0x05, leafNumbers.get(leafNumbers.size() - 1));
        pages.set(root - 1, page);
        return root;
    }

    /** Table leaf cells: payload size, rowid (from firstRowid), payload */
    private static List<byte[]> cells(List<byte[]> records, long firstRowid, int count) {
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] payload = records.get(i);
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, payload.length);
            varint(cell, firstRowid + i);
            cell.write(payload, 0, payload.length);
            result.add(cell.toByteArray());
        }
        return result;
    }

    private static byte[] leafPage(List<byte[]> cells, int headerOffset) {
        return btreePage(cells, headerOffset, 0x0D, 0);
    }

    private static byte[] btreePage(List<byte[]> cells, int headerOffset, int type, int rightChild) {
        byte[] page = new byte[PAGE_SIZE];
        int headerSize = type == 0x05 ? 12 : 8;
        int content = PAGE_SIZE;
        int pointer = headerOffset + headerSize;
        for (byte[] cell : cells) {
            content -= cell.length;
            System.arraycopy(cell, 0, page, content, cell.length);
            put16(page, pointer, content);
            pointer += 2;
        }
        if (pointer > content)
            throw new IllegalStateException("page overflow");
        page[headerOffset] = (byte) type;
        put16(page, headerOffset + 3, cells.size());
        put16(page, headerOffset + 5, content == PAGE_SIZE ? 0 : content);
        if (type == 0x05)
            put32(page, headerOffset + 8, rightChild);
        return page;
    }

    private static void writeHeader(byte[] page, int pageCount) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, page, 0, magic.length);
        put16(page, 16, PAGE_SIZE);
        page[18] = 1;       // legacy write version
        page[19] = 1;       // legacy read version
        page[21] = 64;      // payload fractions
        page[22] = 32;
        page[23] = 32;
        put32(page, 24, 1); // change counter
        put32(page, 28, pageCount);
        put32(page, 40, 1); // schema cookie
        put32(page, 44, 4); // schema format
        put32(page, 56, 1); // UTF-8
        put32(page, 92, 1); // version-valid-for = change counter
        put32(page, 96, 3031001);
    }

    /** A record: header of serial types, then the values (String, Long or Double). */
    private static byte[] record(Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value instanceof String) {
                byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * text.length + 13);
                body.write(text, 0, text.length);
            } else if (value instanceof Long) {
                long v = (Long) value;
                // Every integer is written as a 4-byte big-endian value (serial type 4). SQLite
                // picks the width from the value and goes up to 8 bytes, so a value outside the
                // 32-bit range loses its high bits here.
                varint(types, 4);
                for (int shift = 24; shift >= 0; shift -= 8)
                    body.write((int) (v >>> shift));
            } else {
                long bits = Double.doubleToLongBits((Double) value);
                varint(types, 7);
                for (int shift = 56; shift >= 0; shift -= 8)
                    body.write((int) (bits >>> shift));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, types.size() + 1); // headers here stay under 127 bytes
        out.write(types.toByteArray(), 0, types.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        byte[] groups = new byte[9];
        int n = 0;
        do {
            groups[n++] = (byte) (v & 0x7f);
            v >>>= 7;
        } while (v != 0);
        for (int i = n - 1; i >= 0; i--)
            out.write(i == 0 ? groups[i] : groups[i] | 0x80);
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    private static void put32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
