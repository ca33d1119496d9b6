/*
 * MyBatis mapper listing Hive databases, the tables of one database and the partitions of one
 * table, each as plain strings.
 */
package com.calvatro.horse.data.dao.clusterinner;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface Hive {

    public List<String> listHiveDatabases();

    public ArrayList<String> queryHiveTablePartitions(@Param("database") String db, @Param("table_name") String tbl_name);
    public ArrayList<String> queryHiveTables(@Param("database") String db);
}
