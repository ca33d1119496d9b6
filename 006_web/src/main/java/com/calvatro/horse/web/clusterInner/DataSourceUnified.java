/*
 * Wraps the data-source mapper for a Spring service. Create and update turn the mapper's
 * affected-row count into a status code: 0 when at least one row changed, and -1 otherwise with an
 * error log. Query passes env and code straight to the mapper.
 */
package com.calvatro.horse.web.clusterInner;

import com.calvatro.horse.data.dao.clusterinner.DataSourceUnifiedMapper;
import com.calvatro.horse.model.clusterinner.Source;
import com.calvatro.horse.web.controller.SparkJobController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceUnified {
    static Logger logger = LoggerFactory.getLogger(SparkJobController.class);
    @Autowired
    DataSourceUnifiedMapper dataSourceUnifiedMapper;

    public int createSource(Source source){
        // A count of 0 or less is treated as failure. The mapper's exceptions are not caught, so
        // they reach the caller instead of producing -1.
        int insert = dataSourceUnifiedMapper.createDataSource(source);
        if (insert > 0) {
            logger.info("source ({}) create by user (:{})", source.toString());
            return 0;
        } else {
            logger.error("同步source " + source + " 异常");
            return -1;
        }
    }

    public int updateSource(Source source){
        int update = dataSourceUnifiedMapper.updateDataSource(source);
        if (update > 0) {
            logger.info("source ({}) create by user (:{})", source.toString());
            return 0;
        } else {
            logger.error("同步source " + source + " 异常");
            return -1;
        }
    }

    /**
     * Returns whatever the mapper returns for this env and code pair, with no null or empty
     * handling.
     */
    public Source querySource(String env, String code){
       return dataSourceUnifiedMapper.queryDataSource(env,code);
    }
}
