/*
 * Pairs a bean property name with its SQL fragment, read by JdbcPoolManager from the field and sql
 * attributes of an in or out element.
 */
package com.jalrino.rbc.dbpool;

/**
 * SQL映射中的一个参数配置 (in / out)
 * @Title:			SqlParma.java
 * @Package com.jalrino.rbc.dbpool
 */
public class SqlParma {
    private String parmField;
    private String parmSql;

    SqlParma(String parmField, String parmSql) {
        this.parmField = parmField;
        this.parmSql = parmSql;
    }

    //对应的BEAN属性名
    public String getParmField() {
        return parmField;
    }

    //有值时才拼接到SQL后面的条件
    public String getParmSql() {
        return parmSql;
    }
}
