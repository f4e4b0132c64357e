/*
 * Runs SQL statements and stored procedures against one DataSource. Each call borrows a
 * connection, binds positional parameters, and closes the result set, statement and connection in
 * finally, so the connection is released even when the call fails. Every SQLException is wrapped
 * in a RuntimeException that carries the SQL text. All executeQuery forms go through one private
 * query method, with paging turned into a row skip and a row limit. Procedure OUT parameters get
 * their SQL types from the Java types of the values passed in. The class also holds SQL entries
 * looked up by id.
 */
package com.jalrino.rbc.dbpool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 一个数据源及其SQL映射, 每次调用从连接池取连接, 用完归还
 * @Title:			JdbcConnect.java
 * @Package com.jalrino.rbc.dbpool
 */
public class JdbcConnect {
    /**
     * Shared by every call; each public method takes its own connection from it and gives it back
     * before returning.
     */
    private DataSource dataSource;
    /**
     * Kept as given by the constructor and read only by getKeyMapSql.
     */
    private Map<String, SqlEntity> sqls;

    /**
     * Package-private, so instances are created from inside the dbpool package.
     */
    JdbcConnect(DataSource dataSource, Map<String, SqlEntity> sqls) {
        this.dataSource = dataSource;
        this.sqls = sqls;
    }

    /**
     * 根据ID取SQL配置
     * @param id
     * @return 没有配置时返回null
     */
    public SqlEntity getKeyMapSql(String id) {
        return sqls.get(id);
    }

    /**
     * ins may be null when the SQL has no placeholders; the timeout is in seconds as JDBC
     * setQueryTimeout defines it, with 0 meaning no limit.
     */
    public int executeUpdate(String sql, Object[] ins, int timeout) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setQueryTimeout(timeout);
            bind(ps, ins);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("执行SQL出现异常 sql=" + sql, e);
        } finally {
            close(null, ps, conn);
        }
    }

    public int executeUpdate(String sql, int timeout) {
        return executeUpdate(sql, null, timeout);
    }

    /**
     * 执行存储过程, 先绑定传入参数, 再注册输出参数;
     * 执行后outs[i]换成输出值(类型同调用前outs[i]的值: Integer/Long/Double, 其他为String)
     * @return 受影响行数, 没有时返回0
     */
    public int execProcedure(String sql, Object[] ins, Object[] outs, int timeout) {
        // outs is read without a null check, so a call with no OUT values must pass an empty
        // array.
        Connection conn = null;
        CallableStatement cs = null;
        try {
            conn = dataSource.getConnection();
            cs = conn.prepareCall(sql);
            cs.setQueryTimeout(timeout);
            bind(cs, ins);
            // IN values take positions 1..n and OUT values follow them: with 2 ins and 1 out, the
            // OUT parameter is position 3.
            int base = ins == null ? 0 : ins.length;
            for (int i = 0; i < outs.length; i++) {
                cs.registerOutParameter(base + i + 1, outType(outs[i]));
            }
            cs.execute();
            int ret = cs.getUpdateCount();
            for (int i = 0; i < outs.length; i++) {
                // Each slot is replaced by a value read with the type chosen from its old value:
                // outs = {Integer 0} registers INTEGER and returns an Integer.
                outs[i] = outValue(cs, base + i + 1, outs[i]);
            }
            return ret < 0 ? 0 : ret;
        } catch (SQLException e) {
            throw new RuntimeException("执行存储过程出现异常 sql=" + sql, e);
        } finally {
            close(null, cs, conn);
        }
    }

    /**
     * 执行返回结果集的存储过程
     */
    public JdbcRecordSet execProcedure(String sql, Object[] ins, int timeout) {
        // Returns an empty JdbcRecordSet when the procedure yields no result set at all.
        Connection conn = null;
        CallableStatement cs = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            cs = conn.prepareCall(sql);
            cs.setQueryTimeout(timeout);
            bind(cs, ins);
            boolean isRs = cs.execute();
            //跳过结果集前面的更新计数
            while (!isRs && cs.getUpdateCount() != -1) {
                isRs = cs.getMoreResults();
            }
            JdbcRecordSet jrs = new JdbcRecordSet();
            if (isRs) {
                rs = cs.getResultSet();
                // skip 0 and max 0 read every row.
                jrs.read(rs, 0, 0);
            }
            return jrs;
        } catch (SQLException e) {
            throw new RuntimeException("执行存储过程出现异常 sql=" + sql, e);
        } finally {
            close(rs, cs, conn);
        }
    }

    public JdbcRecordSet executeQuery(String sql, Object[] ins, int timeout) {
        return query(sql, ins, 0, 0, timeout);
    }

    public JdbcRecordSet executeQuery(String sql, int timeout) {
        return query(sql, null, 0, 0, timeout);
    }

    /**
     * 分页查询
     * @param pageSize 每页行数
     * @param pageNo 页号, 从1开始
     */
    public JdbcRecordSet executeQuery(String sql, Object[] ins, int pageSize, int pageNo, int timeout) {
        // Page 2 with pageSize 2 gives skip 2 and max 2, so rows 3 and 4 are returned.
        return query(sql, ins, (pageNo - 1) * pageSize, pageSize, timeout);
    }

    public JdbcRecordSet executeQuery(String sql, int pageSize, int pageNo, int timeout) {
        return query(sql, null, (pageNo - 1) * pageSize, pageSize, timeout);
    }

    public JdbcRecordSet executeQuery(String sql, int pageSize, int pageNo) {
        // A timeout of 0 sets no query time limit.
        return query(sql, null, (pageNo - 1) * pageSize, pageSize, 0);
    }

    /**
     * 取第一行第一列的整数值 (记录数)
     */
    public int getRecordNums(String sql, Object[] ins) {
        // Unlike the other calls, this sets no query timeout; it returns 0 when the query yields
        // no row.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            bind(ps, ins);
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException("执行SQL出现异常 sql=" + sql, e);
        } finally {
            close(rs, ps, conn);
        }
    }

    public int getRecordNums(String sql) {
        return getRecordNums(sql, null);
    }

    //查询, 跳过skip行后读入max行(0 全部)
    private JdbcRecordSet query(String sql, Object[] ins, int skip, int max, int timeout) {
        // Fetches skip + max rows and lets JdbcRecordSet drop the first skip: skip 2 and max 2 set
        // maxRows 4 and keep rows 3 and 4. With max 0 no row limit is set.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setQueryTimeout(timeout);
            if (max > 0) {
                ps.setMaxRows(skip + max);
            }
            bind(ps, ins);
            rs = ps.executeQuery();
            JdbcRecordSet jrs = new JdbcRecordSet();
            jrs.read(rs, skip, max);
            return jrs;
        } catch (SQLException e) {
            throw new RuntimeException("执行SQL出现异常 sql=" + sql, e);
        } finally {
            close(rs, ps, conn);
        }
    }

    //按顺序绑定传入参数
    private static void bind(PreparedStatement ps, Object[] ins) throws SQLException {
        // null means no parameters; indexes are 1-based, and setObject lets the driver choose the
        // SQL type from each Java value.
        if (ins == null) {
            return;
        }
        for (int i = 0; i < ins.length; i++) {
            ps.setObject(i + 1, ins[i]);
        }
    }

    //输出参数的SQL类型, 由调用前的值决定
    private static int outType(Object old) {
        // Integer gives INTEGER, Long gives BIGINT and Double gives DOUBLE; any other value, null
        // included, gives VARCHAR. This mapping must stay in step with outValue.
        if (old instanceof Integer) {
            return Types.INTEGER;
        } else if (old instanceof Long) {
            return Types.BIGINT;
        } else if (old instanceof Double) {
            return Types.DOUBLE;
        }
        return Types.VARCHAR;
    }

    /**
     * Mirrors outType branch for branch. The numeric getters return 0 for SQL NULL, so a null
     * output becomes 0 in those branches, while the string branch returns null.
     */
    private static Object outValue(CallableStatement cs, int idx, Object old) throws SQLException {
        if (old instanceof Integer) {
            return Integer.valueOf(cs.getInt(idx));
        } else if (old instanceof Long) {
            return Long.valueOf(cs.getLong(idx));
        } else if (old instanceof Double) {
            return Double.valueOf(cs.getDouble(idx));
        }
        return cs.getString(idx);
    }

    /**
     * Closes in reverse order of opening, each in its own try, so a failure on one still lets the
     * others close; errors are ignored, and null arguments let callers pass only what they opened.
     */
    private static void close(ResultSet rs, Statement st, Connection conn) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
        }
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
        }
    }
}
