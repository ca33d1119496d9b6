/*
 * Keeps one DBCP2 connection pool per environment, each wrapped in a BaseDao, and runs SQL
 * statements against it. execute calls getBaseDao, which returns the cached BaseDao for
 * config.getEnv() or builds one through addDataBaseDao, then runs config.getSql() on its
 * JdbcTemplate. clean takes the entry out of the cache and closes its pool. The cache key is the
 * env alone, so configs that share an env but differ in URL or credentials all use the pool built
 * from the first one.
 */
package com.calvatro.horse.web.service;

import com.calvatro.horse.common.model.DataSourceConfig;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BaseDaoService {
    static Logger logger = LoggerFactory.getLogger(BaseDaoService.class);
    /**
     * Maps env to BaseDao; entries are added only in addDataBaseDao and removed only in clean.
     */
    volatile Map<String, BaseDao> baseDaoCache = new ConcurrentHashMap<>();
    private static final String driverClassName = "com.mysql.jdbc.Driver" ;
    private static final String default_Max_Active = "10";
    private static final String default_Max_Idle = "3";
    private static final String default_Min_Idle = "1";
    private static final String default_Max_Wait = "10000";
    private static final String timeBetweenEvictionRunsMillis = "10000";
    private static final String testWhileIdle = "true";
    private static final String validationQuery = "SELECT 1 FROM dual";

    /**
     * Double-checked lookup: the first read takes no lock, and on a miss the cache is read again
     * under the class lock, so callers racing on the same env build only one pool.
     */
    private BaseDao getBaseDao(DataSourceConfig config) throws Exception {
        BaseDao baseDao = baseDaoCache.get(getBaseDaoKey(config));
        if(null == baseDao) {
            synchronized (BaseDaoService.class) {
                baseDao = baseDaoCache.get(getBaseDaoKey(config));
                if(null != baseDao) return baseDao;
               return addDataBaseDao(config);
            }
        }
        return baseDao;
    }

    /**
     * Must run under the lock held by getBaseDao. Each pool allows 10 connections in total, keeps
     * 1 to 3 idle, and waits up to 10000 ms for a free connection; every 10000 ms idle connections
     * are checked with the validation query.
     */
    private BaseDao addDataBaseDao(DataSourceConfig config) throws Exception {
        String baseDaoKey = getBaseDaoKey(config);

        Properties properties = new Properties();
        properties.setProperty("driverClassName", driverClassName); // 指定数据库驱动
        properties.setProperty("url", config.getJdbcUrl()); // 指定数据库url
        properties.setProperty("username", config.getUsername()); // 指定数据库用户名
        properties.setProperty("password", config.getPassword()); // 指定数据库密码
        properties.setProperty("maxTotal", default_Max_Active); //设置最大活动连接数
        properties.setProperty("maxIdle", default_Max_Idle);   //设置空闲位置最大等待连接个数
        properties.setProperty("minIdle", default_Min_Idle);   //设置最小空闲连接数
        properties.setProperty("maxWaitMillis", default_Max_Wait); //设置最大等待时间
        properties.setProperty("timeBetweenEvictionRunsMillis", timeBetweenEvictionRunsMillis); // 清理空闲链接时间
        properties.setProperty("testWhileIdle", testWhileIdle); // 如果为True，则用空闲连接池对象进行有效性检验
        properties.setProperty("validationQuery", validationQuery);
        BaseDao baseDao = new BaseDao();

        // BasicDataSourceFactory returns a BasicDataSource, and releaseDaoResources relies on this
        // when it casts the data source back.
        baseDao.setDataSource(BasicDataSourceFactory.createDataSource(properties));

        baseDaoCache.put(baseDaoKey, baseDao);
        return baseDao;
    }

    /**
     * Closes the pool of every non-null BaseDao in the given map; a null or empty map does
     * nothing.
     */
    private void releaseOldDaoResources(Map<String, BaseDao> oldBaseDaoCache) {
        if(null != oldBaseDaoCache && oldBaseDaoCache.size() > 0) {
            for (Map.Entry<String, BaseDao> entry : oldBaseDaoCache.entrySet()) {
                BaseDao baseDao = entry.getValue();
                if(null != baseDao) {
                    releaseDaoResources(baseDao);
                }
            }
        }
    }

    /**
     * A SQLException from close is logged and not rethrown, so callers go on as if the pool had
     * closed.
     */
    private void releaseDaoResources(BaseDao baseDao) {
        BasicDataSource basicDataSource = (BasicDataSource) baseDao.getDataSource();
        try {
            basicDataSource.close();
        } catch (SQLException e) {
            logger.error("close dataSource error : " + e.getMessage(), e);
        } finally {
            if(basicDataSource.isClosed()) {
                basicDataSource = null;
                baseDao = null;
            }
        }
    }

    private static String getBaseDaoKey(DataSourceConfig config) {
        return config.getEnv();
    }


    public void execute(DataSourceConfig config) throws Exception {
        logger.info("execute sql : " + config.getSql());
        getBaseDao(config).getInstance().execute(config.getSql());
    }

    /**
     * getBaseDao runs first, so for an env with no cached entry a pool is built and then closed at
     * once.
     */
    public synchronized void clean(DataSourceConfig config) throws Exception {
        BaseDao baseDao = getBaseDao(config);
        if (config != null) {
            baseDaoCache.remove(getBaseDaoKey(config));
            releaseDaoResources(baseDao);
        }
    }
}
