-- Griffin's data-quality jobs (GriffinDataQualityMapper; SparkExportGriffinData reads more of it).
CREATE DATABASE IF NOT EXISTS quartz DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS quartz.job (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  jobname varchar(255),
  measureid bigint,
  deleted tinyint(1) NOT NULL DEFAULT 0
);

-- Griffin's measures: the rules (evaluate_rule_id), data sources (source/target of a measure) and their connectors
-- (config: the Hive table as JSON {"database", "table.name", "where"}); SparkExportGriffinData joins them by these
-- upper-case names.
CREATE TABLE IF NOT EXISTS quartz.`RULE` (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  rule text,
  evaluate_rule_id bigint
);

CREATE TABLE IF NOT EXISTS quartz.DATASOURCE (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name varchar(255),
  measure_id bigint
);

CREATE TABLE IF NOT EXISTS quartz.DATACONNECTOR (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config text,
  data_source_id bigint
);
