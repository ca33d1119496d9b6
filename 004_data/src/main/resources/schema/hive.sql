-- The part of a MySQL-backed Hive metastore that ClusterInnerMapper.insertBiHiveTableInfo reads
-- (column names as in Hive's metastore schema).
CREATE DATABASE IF NOT EXISTS hive DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS hive.DBS (
  DB_ID bigint NOT NULL PRIMARY KEY,
  NAME varchar(128)
);

CREATE TABLE IF NOT EXISTS hive.TBLS (
  TBL_ID bigint NOT NULL PRIMARY KEY,
  DB_ID bigint,
  TBL_NAME varchar(256)
);

CREATE TABLE IF NOT EXISTS hive.TABLE_PARAMS (
  TBL_ID bigint NOT NULL,
  PARAM_KEY varchar(256) NOT NULL,
  PARAM_VALUE mediumtext,
  PRIMARY KEY (TBL_ID, PARAM_KEY)
);
