package com.calvatro.horse.data.service;

import com.calvatro.horse.data.config.DataConfig;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The module's Spring beans as the web program wires them (DataConfig, settings from
 * /data/config), over the MariaDB on 127.0.0.1:3306 with bin/mysql-schema loaded.
 */
final class TestContext {
    static final AnnotationConfigApplicationContext SPRING = new AnnotationConfigApplicationContext(DataConfig.class);
    static final JdbcTemplate JDBC = new JdbcTemplate(SPRING.getBean(DataSource.class));

    private TestContext() {
    }
}
