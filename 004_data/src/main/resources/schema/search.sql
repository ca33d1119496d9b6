-- Recommend tasks; RecommendTaskService (and the Spark recommendation jobs, RecommenUtil).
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
  train_set_value varchar(64),
  test_set_value varchar(64),
  period_type varchar(16),
  execute_time varchar(32),
  start_time datetime,
  end_time datetime,
  is_available tinyint NOT NULL DEFAULT 1,
  is_deleted tinyint NOT NULL DEFAULT 0
);
