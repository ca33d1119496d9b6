package com.calvatro.horse.data.config;

import com.calvatro.horse.common.util.LocalConfigUtil;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Spring wiring of this module, for the web program to import: the MySQL DataSource from the
 * jdbc.* settings (LocalConfigUtil), MyBatis with the mapper XML under mapper/, every mapper
 * interface of data.dao and the services of data.service.
 */
@org.springframework.context.annotation.Configuration
@ComponentScan("com.calvatro.horse.data.service")
@MapperScan("com.calvatro.horse.data.dao")
public class DataConfig {

    @Bean(destroyMethod = "close")
    public BasicDataSource dataSource() {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(LocalConfigUtil.get("jdbc.driver", "com.mysql.cj.jdbc.Driver"));
        dataSource.setUrl(LocalConfigUtil.get("jdbc.url"));
        dataSource.setUsername(LocalConfigUtil.get("jdbc.username"));
        dataSource.setPassword(LocalConfigUtil.get("jdbc.password"));
        return dataSource;
    }

    @Bean
    public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) throws Exception {
        Configuration configuration = new Configuration();
        configuration.setMapUnderscoreToCamelCase(true);
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        factory.setConfiguration(configuration);
        factory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:mapper/**/*.xml"));
        return factory;
    }
}
