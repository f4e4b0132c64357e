/*
 * Holds one statement read from a SQL map file: its type, SQL text, order-by clause, timeout, and
 * the in and out parameter lists. Only this package can call the constructor, and the class has no
 * setters, so the values stay as built.
 */
package com.jalrino.rbc.dbpool;

import java.util.List;

/**
 * SQL映射文件中的一条SQL配置
 * @Title:			SqlEntity.java
 * @Package com.jalrino.rbc.dbpool
 */
public class SqlEntity {
    private int type;
    private String sql;
    private String orderBy;
    private int timeOut;
    private List<SqlParma> inParmas;
    private List<SqlParma> outParmas;

    SqlEntity(int type, String sql, String orderBy, int timeOut, List<SqlParma> inParmas, List<SqlParma> outParmas) {
        this.type = type;
        this.sql = sql;
        this.orderBy = orderBy;
        this.timeOut = timeOut;
        this.inParmas = inParmas;
        this.outParmas = outParmas;
    }

    //1 查询, 2 存储过程, 3 更新
    public int getType() {
        return type;
    }

    public String getSql() {
        return sql;
    }

    public String getOrderBy() {
        return orderBy;
    }

    //超时(秒), 0 不限
    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Null, not empty, when the statement has no in parameters; the same holds for getOutParmas.
     */
    public List<SqlParma> getInParmas() {
        return inParmas;
    }

    public List<SqlParma> getOutParmas() {
        return outParmas;
    }
}
