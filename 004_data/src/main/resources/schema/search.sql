-- Recommend tasks; RecommendTaskService (and the Spark recommendation jobs, RecommenUtil: the train and test shares in
-- percent and is_available, read as numbers).
CREATE DATABASE IF NOT EXISTS search DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS search.recommend_task (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company_id bigint NOT NULL,
  task_code varchar(64) NOT NULL,
  scene_code varchar(64),
  channel_code varchar(256),
  terminal_source varchar(256),
  config_code varchar(64),
  control_set int,
  experimental_set int,
  offline_model_code varchar(64),
  train_set_value bigint,
  test_set_value bigint,
  period_type varchar(16),
  execute_time varchar(32),
  start_time datetime,
  end_time datetime,
  is_available int NOT NULL DEFAULT 1,
  is_deleted tinyint NOT NULL DEFAULT 0
);

-- the models and algorithms of each task and their parameters (RecommenUtil), and the effect of each trained model
-- (ALSArithmetic writes one row a task, model, algorithm, day and company)
CREATE TABLE IF NOT EXISTS search.recommend_model_arithmetic (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company_id bigint NOT NULL,
  model_code varchar(64) NOT NULL,
  arithmetic_code varchar(64) NOT NULL,
  is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS search.recommend_arithmetic_param (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company_id bigint NOT NULL,
  task_code varchar(64) NOT NULL,
  model_code varchar(64) NOT NULL,
  arithmetic_code varchar(64) NOT NULL,
  param_code varchar(64) NOT NULL,
  value varchar(256),
  suggestion varchar(256),
  is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS search.recommend_task_model_effect (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  task_code varchar(64) NOT NULL,
  model_code varchar(64) NOT NULL,
  arithmetic_code varchar(64) NOT NULL,
  data_dt varchar(10) NOT NULL,
  rmse double,
  mapk double,
  is_available tinyint NOT NULL DEFAULT 1,
  is_deleted tinyint NOT NULL DEFAULT 0,
  company_id bigint NOT NULL,
  UNIQUE KEY task_model_day (task_code, model_code, arithmetic_code, data_dt, company_id)
);
