/*
 * Builds one DBCP pool per datasource entry in the config file and pairs it with the SQL
 * statements read from that source's sqlmap file. The pair is stored as a JdbcConnect under the
 * source name. loadDataSource must run before getJdbcConnect returns anything. destory closes
 * every pool and empties both maps.
 */
package com.jalrino.rbc.dbpool;

import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;
import com.jalrino.rbc.util.CheckUtil;
import com.jalrino.rbc.util.MathUtil;
import com.jalrino.rbc.util.xml.JXmlWapper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * 数据源管理: 读取rbc-config.xml中的datasources.datasource, 每个数据源一个连接池(DBCP)及其SQL映射
 * @Title:			JdbcPoolManager.java
 * @Package com.jalrino.rbc.dbpool
 */
public class JdbcPoolManager {
    private static Logger logger = LoggerFactory.getLogger("dbpool");

    private String config;
    /**
     * Both maps use the same keys; sources is kept so destory can close the pools.
     */
    private Map<String, BasicDataSource> sources = new HashMap<String, BasicDataSource>();
    private Map<String, JdbcConnect> connects = new HashMap<String, JdbcConnect>();

    /**
     * @param config rbc-config.xml 的路径
     */
    public JdbcPoolManager(String config) {
        this.config = config;
    }

    /**
     * 加载配置的数据源, 配置文件不存在时没有数据源
     */
    public void loadDataSource() {
        File file = new File(config);
        JXmlWapper xml = JXmlWapper.parse(file);
        // parse returns null for both missing and malformed files, so either case just leaves no
        // data sources.
        if (xml == null) {
            logger.info("没有找到数据源配置 " + config);
            return;
        }
        int c = xml.countXmlNodes("datasources.datasource");
        for (int i = 0; i < c; i++) {
            JXmlWapper node = xml.getXmlNode("datasources.datasource[" + i + "]");
            String name = node.getStringValue("@name");
            BasicDataSource ds = new BasicDataSource();
            ds.setDriverClassName(node.getStringValue("@driver"));
            ds.setUrl(node.getStringValue("@url"));
            ds.setUsername(node.getStringValue("@user"));
            ds.setPassword(node.getStringValue("@password"));

            Map<String, SqlEntity> sqls = new HashMap<String, SqlEntity>();
            String sqlmap = node.getStringValue("@sqlmap");
            if (!CheckUtil.isNullString(sqlmap)) {
                //相对路径相对rbc-config.xml所在目录
                File mfile = new File(sqlmap);
                // For example, config conf/rbc-config.xml with sqlmap sql/a.xml resolves to
                // conf/sql/a.xml; when the config path has no directory, the parent is null and
                // the path stays relative to the working directory.
                if (!mfile.isAbsolute()) {
                    mfile = new File(file.getParentFile(), sqlmap);
                }
                loadSqlMap(mfile, sqls);
            }
            // A repeated name replaces the earlier entry in both maps.
            sources.put(name, ds);
            connects.put(name, new JdbcConnect(ds, sqls));
            logger.info("加载数据源 name=" + name + " sql数=" + sqls.size());
        }
    }

    //读取SQL映射文件
    private void loadSqlMap(File file, Map<String, SqlEntity> sqls) {
        JXmlWapper xml = JXmlWapper.parse(file);
        if (xml == null) {
            logger.error("没有找到SQL映射文件 " + file.getPath());
            return;
        }
        int c = xml.countXmlNodes("sql");
        for (int i = 0; i < c; i++) {
            JXmlWapper node = xml.getXmlNode("sql[" + i + "]");
            // A missing or non-numeric type or timeout becomes 0; text and orderby are read from
            // child elements, not attributes.
            SqlEntity ent = new SqlEntity(MathUtil.toInt(node.getStringValue("@type")),
                    node.getStringValue("text"), node.getStringValue("orderby"),
                    MathUtil.toInt(node.getStringValue("@timeout")),
                    loadParmas(node, "in"), loadParmas(node, "out"));
            // Statements are keyed by id, so a repeated id keeps the last one read.
            sqls.put(node.getStringValue("@id"), ent);
        }
    }

    //读取in/out参数, 没有配置时返回null
    private List<SqlParma> loadParmas(JXmlWapper node, String tag) {
        int c = node.countXmlNodes(tag);
        // Returning null rather than an empty list means users of SqlEntity must null-check the in
        // and out lists.
        if (c == 0) {
            return null;
        }
        List<SqlParma> list = new ArrayList<SqlParma>();
        for (int i = 0; i < c; i++) {
            JXmlWapper p = node.getXmlNode(tag + "[" + i + "]");
            list.add(new SqlParma(p.getStringValue("@field"), p.getStringValue("@sql")));
        }
        return list;
    }

    /**
     * 取数据源的JdbcConnect
     * @param name 数据源名
     * @return 没有时返回null
     */
    public JdbcConnect getJdbcConnect(String name) {
        return connects.get(name);
    }

    /**
     * 关闭所有数据源
     */
    public void destory() {
        // A failing close is logged and the loop carries on with the remaining pools.
        for (Map.Entry<String, BasicDataSource> e : sources.entrySet()) {
            try {
                e.getValue().close();
            } catch (SQLException ex) {
                logger.error("关闭数据源出现异常 name=" + e.getKey(), ex);
            }
        }
        // After clearing, getJdbcConnect returns null for every name.
        sources.clear();
        connects.clear();
    }
}
