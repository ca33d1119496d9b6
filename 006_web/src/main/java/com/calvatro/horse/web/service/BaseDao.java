/*
 * JdbcDaoSupport subclass whose getInstance returns the JdbcTemplate that JdbcDaoSupport builds
 * once setDataSource has been called.
 */
package com.calvatro.horse.web.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class BaseDao extends JdbcDaoSupport {
    static Logger logger = LoggerFactory.getLogger(BaseDao.class);

    public JdbcTemplate getInstance() { return getJdbcTemplate(); }

}
