/*
 * Runs SQL statements looked up by id in the JdbcConnect's configuration. Parameters come either
 * from a bean's getters or from arrays the caller passes in. Each public method fetches the
 * SqlEntity, replaces #key# placeholders from the text map through getRealSql, and then, where it
 * checks the entity type, dispatches on it to a JdbcConnect query, update, procedure or count
 * call. The bean-driven query and count methods build the SQL piece by piece, adding an optional
 * condition fragment only when the bean supplies a value for it. For stored procedures, output
 * values are written back into the bean through its setters after the call.
 */
package com.jalrino.rbc.dbpool;

import com.jalrino.rbc.util.CheckUtil;
import com.jalrino.rbc.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * 通过映射ID调用SQL执行，支持更新，删除，插入
 * 通用JAVA BEAN对象 对数据表的映射
 * @Title:			JdbcSqlMapping.java
 * @Package com.jalrino.rbc.dbpool
 */
public class JdbcSqlMapping {
    /**
     * Type codes compared against ent.getType(); code 1 is the only type the array-based query,
     * paging and getQueryRows methods accept as a query.
     */
    private final static int SQL_TYPE_QUERY = 1;
    /**
     * Code 2 is accepted by both the update path (execProcedure with ins and outs) and the
     * array-based query path (execProcedure returning a record set).
     */
    private final static int SQL_TYPE_SP = 2;
    /**
     * Code 3 is the only type the two executeUpdate methods send to jcn.executeUpdate.
     */
    private final static int SQL_TYPE_DDL = 3;

    /**
     * 执行非查询SQl语句
     * @param id
     * @param bean
     * @param maps
     * @param jcn
     * @return 受影响行数
     */
    public final static int executeUpdate(String id, Object bean, Map<String, String> maps, JdbcConnect jcn) {
        // A missing id is reported by throwing RuntimeException, not by a return code, and the
        // same holds in every public method.
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        // Only the DDL and procedure types are handled here; a query-type entity (1) falls through
        // to the throw at the end.
        if (ent.getType() == SQL_TYPE_DDL) { //DDL
            List<SqlParma> inParm = ent.getInParmas();
            // ins stays null when no input parameters are configured, which selects the
            // executeUpdate overload without parameters. Otherwise values are read in configured
            // order, so ins[i] binds to the i-th '?'.
            Object[] ins = null;
            if (inParm != null) {
                ins = new Object[inParm.size()];
                for (int i = 0; i < inParm.size(); i++) {
                    //取BEAN运行属性值
                    ins[i] = getProperty(bean, inParm.get(i).getParmField());
                }
            }
            // Map values are spliced into the SQL text, not bound as parameters.
            String sql = getRealSql(ent.getSql(), maps);
            int ret = -1;
            if (ins != null) {
                ret = jcn.executeUpdate(sql, ins, ent.getTimeOut());
            } else {
                ret = jcn.executeUpdate(sql, ent.getTimeOut());
            }
            return ret;

        } else if (ent.getType() == SQL_TYPE_SP) { //存储过程
            List<SqlParma> inParm = ent.getInParmas();
            Object[] ins = null;
            if (inParm != null) {
                ins = new Object[inParm.size()];
                for (int i = 0; i < inParm.size(); i++) {
                    //取BEAN运行属性值
                    ins[i] = getProperty(bean, inParm.get(i).getParmField());
                }
            } else {
                // Unlike the DDL branch, the procedure always receives non-null arrays, which are
                // empty when nothing is configured.
                ins = new Object[0];
            }
            List<SqlParma> outParm = ent.getOutParmas();
            Object[] outs = null;
            if (outParm != null) {
                // outs is pre-filled with the bean's current getter values before the call, so
                // every output field needs a public getter as well as a setter.
                outs = new Object[outParm.size()];
                for (int i = 0; i < outParm.size(); i++) {
                    //取BEAN运行属性值
                    outs[i] = getProperty(bean, outParm.get(i).getParmField());
                }
            } else {
                outs = new Object[0];
            }
            String sql = getRealSql(ent.getSql(), maps);
            int ret = jcn.execProcedure(sql, ins, outs, ent.getTimeOut());
            // outs is never null at this point, so only outParm decides whether values are copied
            // back.
            if (outParm != null && outs != null) {
                //把输出参数值写回BEAN对象中
                Class<?> cls = bean.getClass();
                Method[] methods = cls.getMethods();
                for (int i = 0; i < outParm.size(); i++) {
                    String p = outParm.get(i).getParmField();
                    // For field "retCode" this builds "setRetCode". It is matched
                    // case-insensitively against the public methods, and the first match returned
                    // by getMethods is invoked with outs[i]. A field with no matching setter is
                    // skipped without error.
                    String mname = "set" + p.substring(0, 1).toUpperCase() + p.substring(1);
                    for (int j = 0; j < methods.length; j++) {
                        if (!methods[j].getName().equalsIgnoreCase(mname)) {
                            continue;
                        }
                        try {
                            methods[j].invoke(bean, outs[i]);
                        } catch (Exception e) {
                            throw new RuntimeException("设置属性出现异常 类(" + cls.getName() + ") 属性(" + p + ")", e);
                        }
                        // Stops after the first matching setter, so each output value is written
                        // at most once.
                        break;
                    }
                }
                return ret;
            }
            return ret;

        } else {
            throw new RuntimeException("SQL类型配置不正确 id=" + id);
        }

    }

    /**
     * 单个对象查询
     * @param id   SQL配置ID
     * @param bean   传入的属性对象
     * @param maps  文本替换(key=value)
     * @param jcn  数据库连接池对象
     * @return
     */
    public final static JdbcRecordSet executeQuery(String id, Object bean, Map<String, String> maps, JdbcConnect jcn) {
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        List<SqlParma> inParm = ent.getInParmas();
        List<Object> lstIns = new ArrayList<Object>();

        // Example: base "select * from t where 1=1" with a parameter fragment " and name=?". If
        // getName() returns an empty value per CheckUtil, both the fragment and the value are
        // skipped; if it returns "abc", the fragment is appended and "abc" is bound. Parameters
        // without a fragment are always bound, even when null, so their '?' must already be in the
        // base SQL.
        String rsql = ent.getSql();
        if (inParm != null) {
            for (int i = 0; i < inParm.size(); i++) {
                SqlParma parm = inParm.get(i);
                //取BEAN运行属性值
                Object value = getProperty(bean, parm.getParmField());
                //根据配置的传入参数处理
                if (!CheckUtil.isNullString(parm.getParmSql())) { //有配置SQL就只支持TYPE_QUERY
                    if (CheckUtil.isNullObject(value)) {
                        continue; //不设置参数
                    }
                    //参数拼装SQL
                    rsql += parm.getParmSql();
                    lstIns.add(value);
                } else {
                    lstIns.add(value);
                }
            }
        }

        // The order-by clause is appended after all conditional fragments so that it ends the
        // statement.
        if (!CheckUtil.isNullString(ent.getOrderBy())) {
            rsql += " " + ent.getOrderBy();
        }
        // Substitution runs after assembly, so fragments and the order-by text may also contain
        // #key# placeholders.
        String sql = getRealSql(rsql, maps);
        // toArray never returns null, so only the length check chooses between the two overloads.
        Object[] ins = lstIns.toArray();
        JdbcRecordSet ret = null;
        if (ins != null && ins.length > 0) {
            ret = jcn.executeQuery(sql, ins, ent.getTimeOut());
        } else {
            ret = jcn.executeQuery(sql, ent.getTimeOut());
        }
        // Releases local references only; the returned record set is unaffected.
        ins = null;
        lstIns.clear();
        lstIns = null;
        return ret;

    }

    /**
     * 分页查询
     * @param id
     * @param bean
     * @param maps
     * @param jcn
     * @return
     */
    public final static JdbcRecordSet executeQuery(String id, Object bean, Map<String, String> maps, int ps, int pn, JdbcConnect jcn) {
        // Same assembly as the single-result query; ps and pn are passed on unchanged to
        // JdbcConnect.
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        List<SqlParma> inParm = ent.getInParmas();
        List<Object> lstIns = new ArrayList<Object>();

        String rsql = ent.getSql();
        if (inParm != null) {
            for (int i = 0; i < inParm.size(); i++) {
                SqlParma parm = inParm.get(i);
                //取BEAN运行属性值
                Object value = getProperty(bean, parm.getParmField());
                //根据配置的传入参数处理
                if (!CheckUtil.isNullString(parm.getParmSql())) { //有配置SQL就只支持TYPE_QUERY
                    if (CheckUtil.isNullObject(value)) {
                        continue; //不设置参数
                    }
                    //参数拼装SQL
                    rsql += parm.getParmSql();
                    lstIns.add(value);
                } else {
                    lstIns.add(value);
                }
            }
        }

        if (!CheckUtil.isNullString(ent.getOrderBy())) {
            rsql += " " + ent.getOrderBy();
        }
        String sql = getRealSql(rsql, maps);
        Object[] ins = lstIns.toArray();
        JdbcRecordSet ret = null;
        if (ins != null && ins.length > 0) {
            ret = jcn.executeQuery(sql, ins, ps, pn, ent.getTimeOut());
        } else {
            ret = jcn.executeQuery(sql, ps, pn, ent.getTimeOut());
        }
        ins = null;
        lstIns.clear();
        lstIns = null;
        return ret;

    }

    /**
     * 获取查询记录总数
     * @param id
     * @param bean
     * @param maps
     * @param jcn
     * @return
     */
    public final static int getRecordCount(String id, Object bean, Map<String, String> maps, JdbcConnect jcn) {
        // Unlike the query methods, this one checks no type and does not append the order-by
        // clause.
        SqlEntity ent = jcn.getKeyMapSql(id);

        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        List<SqlParma> inParm = ent.getInParmas();
        List<Object> lstIns = new ArrayList<Object>();
        String rsql = ent.getSql();
        if (inParm != null) {
            for (int i = 0; i < inParm.size(); i++) {
                SqlParma parm = inParm.get(i);
                //取BEAN运行属性值
                Object value = getProperty(bean, parm.getParmField());
                //根据配置的传入参数处理
                if (!CheckUtil.isNullString(parm.getParmSql())) { //有配置SQL就只支持TYPE_QUERY
                    if (CheckUtil.isNullObject(value)) {
                        continue; //不设置参数
                    }
                    //参数拼装SQL
                    rsql += parm.getParmSql();
                    lstIns.add(value);
                } else {
                    lstIns.add(value);
                }
            }
        }

        String sql = getRealSql(rsql, maps);
        Object[] ins = lstIns.toArray();
        // With ins from toArray, the first branch always runs, and it receives an empty array when
        // no values were collected.
        int count = -1;
        if (ins != null) {
            count = jcn.getRecordNums(sql, ins);
        } else {
            count = jcn.getRecordNums(sql);
        }
        ins = null;
        lstIns.clear();
        lstIns = null;
        return count;
    }

    /**
     * 批量查询,传入参数一直
     * @param id SQL配置ID
     * @param maps 文本替换()
     * @param ins 传入参数
     * @param jcn  数据库连接池对象
     * @return
     */
    public final static JdbcRecordSet executeQuery(String id, Map<String, String> maps, Object[] ins, JdbcConnect jcn) {
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        // Caller-supplied ins are bound in array order, with no bean lookup and no conditional
        // fragments.
        String sql = getRealSql(ent.getSql(), maps);
        if (ent.getType() == SQL_TYPE_QUERY) { //QUERY
            if (ins != null) {
                return jcn.executeQuery(sql, ins, ent.getTimeOut());
            } else {
                return jcn.executeQuery(sql, ent.getTimeOut());
            }
        } else if (ent.getType() == SQL_TYPE_SP) { //存储过程
            // For the procedure type, the three-argument execProcedure is used and returns a
            // record set; a null ins is passed through as is.
            return jcn.execProcedure(sql, ins, ent.getTimeOut());
        } else {
            throw new RuntimeException("SQL配置类型不正确 id=" + id + " type=" + ent.getType());
        }
    }

    /**
     * 批量更新
     * @param id
     * @param maps
     * @param ins
     * @param outs
     * @param jcn
     * @return 受影响行数, -1000 SQL配置不正确
     */
    public final static int executeUpdate(String id, Map<String, String> maps, Object[] ins, Object[] outs, JdbcConnect jcn) {
        // Unlike the bean-driven variant, an unsupported type here returns -1000 instead of
        // throwing. The same happens for a procedure when either array is null.
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        String sql = getRealSql(ent.getSql(), maps);
        if (ent.getType() == SQL_TYPE_DDL) { //DDL
            if (ins != null) {
                return jcn.executeUpdate(sql, ins, ent.getTimeOut());
            } else {
                return jcn.executeUpdate(sql, ent.getTimeOut());
            }
        } else if (ent.getType() == SQL_TYPE_SP && ins != null && outs != null) { //存储过程
            return jcn.execProcedure(sql, ins, outs, ent.getTimeOut());
        } else {
            return -1000;
        }

    }

    /**
     * 批量分页查询
     * @param id
     * @param maps
     * @param ins
     * @param pageSize
     * @param pageNo
     * @param jcn 数据库连接池对象
     * @return
     */
    public final static JdbcRecordSet executeQuery(String id, Map<String, String> maps, Object[] ins, int pageSize, int pageNo,
                                                   JdbcConnect jcn) {
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        String sql = getRealSql(ent.getSql(), maps);
        // Any type other than query returns null rather than throwing, so callers must check for
        // null.
        if (ent.getType() == SQL_TYPE_QUERY) { //QUERY
            if (ins != null) {
                return jcn.executeQuery(sql, ins, pageSize, pageNo, ent.getTimeOut());
            } else {
                return jcn.executeQuery(sql, pageSize, pageNo, ent.getTimeOut());
            }
        } else { //不支持存储过程
            return null;
        }
    }

    /**
     * 获取满足查询条件的记录总数
     * @param id
     * @param maps
     * @param ins
     * @param jcn
     * @return
     */
    public final static int getRecordCount(String id, Map<String, String> maps, Object[] ins, JdbcConnect jcn) {
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        // No type check; the configured SQL is handed straight to getRecordNums.
        String sql = getRealSql(ent.getSql(), maps);
        if (ins != null) {
            return jcn.getRecordNums(sql, ins);
        } else {
            return jcn.getRecordNums(sql);
        }
    }

    /**
     * Each map entry replaces every "#key#" with its value. For example, {table=t_user} turns
     * "select * from #table#" into "select * from t_user". Entries are applied in the map's key
     * order, so a value that itself contains "#other#" is replaced only if that key comes later. A
     * null map returns the SQL unchanged.
     */
    private final static String getRealSql(String sql, Map<String, String> maps) {
        if (maps == null) {
            return sql;
        }
        Iterator<String> iterator = maps.keySet().iterator();
        String rsql = sql;
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = maps.get(key);
            //替换SQL中的#key#占位符
            rsql = StringUtil.replaceString(rsql, "#" + key + "#", value);
        }
        return rsql;
    }

    //取JAVA BEAN 对象属性值
    private static Object getProperty(Object bean, String property) {
        try {
            // Property "name" resolves to a public no-arg getName(). Any reflection failure,
            // including a missing getter, an empty property name or an exception thrown by the
            // getter, is wrapped in a RuntimeException naming the class and property.
            String mname = property.substring(0, 1).toUpperCase() + property.substring(1);
            Method method = bean.getClass().getMethod("get" + mname);
            return method.invoke(bean);
        } catch (Exception e) {
            throw new RuntimeException("属性不存在  类(" + bean.getClass().getName() + ") 属性(" + property + ")", e);
        }
    }

    /**
     * 获取查询SQL执行结果总数
     * @param id
     * @param maps
     * @param ins
     * @param jcn
     * @return 返回 -1, sql类型不支持
     */
    public final static int getQueryRows(String id, Map<String, String> maps, Object[] ins, JdbcConnect jcn) {
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        String sql = getRealSql(ent.getSql(), maps);
        // -1 is returned for any non-query type without touching the database.
        int ret = -1;
        if (ent.getType() == SQL_TYPE_QUERY) { //QUERY
            // The configured query is wrapped as a derived table. For example, "select a from t"
            // becomes "select count(*) num from ( select a from t) ", so the count covers exactly
            // the rows the query returns.
            String ssql = "select count(*) num from ( " + sql + ") ";
            if (ins != null) {
                ret = jcn.getRecordNums(ssql, ins);
            } else {
                ret = jcn.getRecordNums(ssql);
            }
        }
        return ret;
    }

    /**
     * 获取查询SQL执行结果总数 根据传入的bean对象进行
     * @param id
     * @param bean
     * @param maps
     * @param jcn
     * @return
     */
    public final static int getQueryRows(String id, Object bean, Map<String, String> maps, JdbcConnect jcn) {
        SqlEntity ent = jcn.getKeyMapSql(id);
        if (ent == null) {
            throw new RuntimeException("没有找到SQL配置 id=" + id);
        }
        List<SqlParma> inParm = ent.getInParmas();
        List<Object> lstIns = new ArrayList<Object>();
        String rsql = ent.getSql();
        if (inParm != null) {
            for (int i = 0; i < inParm.size(); i++) {
                SqlParma parm = inParm.get(i);
                //取BEAN运行属性值
                Object value = getProperty(bean, parm.getParmField());
                //根据配置的传入参数处理
                if (!CheckUtil.isNullString(parm.getParmSql())) { //有配置SQL就只支持TYPE_QUERY
                    if (CheckUtil.isNullObject(value)) {
                        continue; //不设置参数
                    }
                    //参数拼装SQL
                    rsql += parm.getParmSql();
                    lstIns.add(value);
                } else {
                    lstIns.add(value);
                }
            }
        }
        // Here the order-by clause ends up inside the wrapped subquery that is counted.
        if (!CheckUtil.isNullString(ent.getOrderBy())) {
            rsql += " " + ent.getOrderBy();
        }
        String sql = getRealSql(rsql, maps);
        String ssql = "select count(*) num from ( " + sql + ") ";
        // Starts at 0 rather than -1, but both branches overwrite it.
        int ret = 0;
        Object[] ins = lstIns.toArray();
        if (ins != null && ins.length > 0) {
            ret = jcn.getRecordNums(ssql, ins);
        } else {
            ret = jcn.getRecordNums(ssql);
        }
        ins = null;
        lstIns.clear();
        lstIns = null;
        return ret;
    }

    /**
     * Builds a count query by replacing everything before the first " from " with "select count(*)
     * num". With the sample SQL, the first " from " is the outer one, giving "select count(*) num
     * from (select dd,ee,cc,ff from rr where 1=2 and d = 3) where aa= 1". No other method calls
     * this.
     */
    public static void main(String[] args) throws Exception {
        String sql = "select * from (select dd,ee,cc,ff from rr where 1=2 and d = 3) where aa= 1";
        int pos = sql.toLowerCase().indexOf(" from ");
        String ssql = "select count(*) num " + sql.substring(pos);
        System.out.println(ssql);

    }
}
