-- dws tables of the sparksql jobs (to join dws.sql once that file is in)
CREATE DATABASE IF NOT EXISTS dws;

-- BILineageTableHdfs: each output table of a job source with the tables its SQL reads
CREATE TABLE IF NOT EXISTS dws.dws_lineage_table (
  child_table_name string, parent_table_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
