-- Griffin's data-quality jobs (GriffinDataQualityMapper; SparkExportGriffinData reads more of it).
CREATE DATABASE IF NOT EXISTS quartz DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS quartz.job (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  jobname varchar(255),
  measureid bigint,
  deleted tinyint(1) NOT NULL DEFAULT 0
);
