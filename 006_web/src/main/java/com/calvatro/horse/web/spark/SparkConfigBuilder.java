/*
 * Copies the cluster addresses from local config into Hadoop settings in two forms. One is a plain
 * Configuration, which SparkUtil wraps in a YarnConfiguration for its YarnClient. The other is a
 * set of spark.hadoop.-prefixed entries on a SparkConf, which Spark passes to the Hadoop
 * configuration of the submitted application. Both force the yarn MapReduce framework.
 */
package com.calvatro.horse.web.spark;

import com.calvatro.horse.common.util.LocalConfigUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkConfigBuilder {

    private static Logger logger = LoggerFactory.getLogger(SparkConfigBuilder.class);


    /**
     * Builds the client-side Hadoop configuration from the addresses of the local config (yarn.properties).
     */
    public static Configuration build(){
        Configuration conf = new Configuration();
        conf.set("mapreduce.framework.name","yarn");
        conf.set("fs.defaultFS", LocalConfigUtil.get("fs.defaultFS"));
        conf.set("yarn.resourcemanager.address", LocalConfigUtil.get("yarn.resourcemanager.address"));
        conf.set("yarn.resourcemanager.scheduler.address", LocalConfigUtil.get("yarn.resourcemanager.scheduler.address"));
        conf.set("mapreduce.jobhistory.address", LocalConfigUtil.get("mapreduce.jobhistory.address"));
        conf.set("spark.yarn.historyServer.address", LocalConfigUtil.get("spark.yarn.historyServer.address"));
        return conf;
    }

    /**
     * Unlike build(), this sets no history server address, because createSparkConf sets
     * spark.yarn.historyServer.address itself. It adds a fixed Hadoop classpath instead.
     */
    public static void addHadoopConf(SparkConf sparkConf) {
        sparkConf.set("spark.hadoop.mapreduce.framework.name", "yarn");
        // Every key must be in the local config: a missing one throws.
        sparkConf.set("spark.hadoop.fs.defaultFS", LocalConfigUtil.get("fs.defaultFS"));
        sparkConf.set("spark.hadoop.yarn.resourcemanager.address", LocalConfigUtil.get("yarn.resourcemanager.address"));
        sparkConf.set("spark.hadoop.yarn.resourcemanager.scheduler.address", LocalConfigUtil.get("yarn.resourcemanager.scheduler.address"));
        sparkConf.set("spark.hadoop.mapreduce.jobhistory.address", LocalConfigUtil.get("mapreduce.jobhistory.address"));
        // 添加hadoop相关的classpath
        sparkConf.set("spark.hadoop.mapreduce.application.classpath", "/opt/cloudera/parcels/CDH/lib/hadoop");
    }

}
