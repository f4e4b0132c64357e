/*
 * Copies rows of a JDBC ResultSet into memory as maps from lower-cased column label to string
 * value. Callers then pick a current row with move and read columns with get. read is
 * package-private, so only this package fills a record set.
 */
package com.jalrino.rbc.dbpool;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读入内存的查询结果, 每行为 小写列名 -> 字符串值
 * @Title:			JdbcRecordSet.java
 * @Package com.jalrino.rbc.dbpool
 */
public class JdbcRecordSet {
    private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private Map<String, String> row = null;

    JdbcRecordSet() {
    }

    /**
     * 从结果集读入记录
     * @param rs
     * @param skip 跳过的行数
     * @param max 读入的行数, 0 全部读入
     */
    void read(ResultSet rs, int skip, int max) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        String[] names = new String[cols];
        for (int i = 0; i < cols; i++) {
            // Lower-casing here and in get makes column lookup case-insensitive.
            names[i] = md.getColumnLabel(i + 1).toLowerCase();
        }
        int n = 0;
        // The max test runs before rs.next(), so no extra row is fetched; with skip 10 and max 5,
        // rows 1 to 10 are read and dropped and rows 11 to 15 are kept.
        while ((max <= 0 || rows.size() < max) && rs.next()) {
            if (n++ < skip) {
                continue;
            }
            Map<String, String> r = new HashMap<String, String>();
            for (int i = 0; i < cols; i++) {
                String v = rs.getString(i + 1);
                // SQL NULL is stored as "", which get cannot tell apart from a missing column.
                r.put(names[i], v == null ? "" : v);
            }
            rows.add(r);
        }
    }

    public int size() {
        return rows.size();
    }

    //设置当前行
    public void move(int index) {
        // An index outside 0 to size()-1 throws from List.get and leaves the previous current row
        // in place.
        row = rows.get(index);
    }

    //取当前行的列值, 没有时返回""
    public String get(String column) {
        if (row == null) {
            return "";
        }
        String v = row.get(column.toLowerCase());
        return v == null ? "" : v;
    }

    public void clear() {
        rows.clear();
        row = null;
    }
}
