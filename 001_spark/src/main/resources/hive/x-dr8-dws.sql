-- BIEventNameFlowCount (type 1: users, 2: occurrences)
CREATE TABLE IF NOT EXISTS dws.dws_flow_funnel_daily (
  company_id bigint, channel_code string, terminal_source int, start_event bigint, event_count bigint,
  event_steps string, steps_count bigint, data_dt string, type string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserLevelChangeDaily; it reads its own partition of the day before
CREATE TABLE IF NOT EXISTS dws.dws_user_level_change_daily (
  company_id bigint, user_id bigint, register_dt date, member_level_id bigint, member_level_name string,
  update_dt date, before_member_level_id bigint, before_member_level_name string, before_update_dt date, is_change int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserStatusDaily; the column names of the new-user counts are those BIUserFidelityInfoAnalysisMonth reads
CREATE TABLE IF NOT EXISTS dws.dws_user_status_daily (
  company_id bigint, channel_code string, channel_name string, terminal_source int, active_user_num bigint,
  silence_user_num bigint, lose_user_num bigint, rouse_user_num bigint, redeem_user_num bigint,
  silence_regist_user_num bigint, lose_regist_user_num bigint, rouse_regist_user_num bigint,
  redeem_regist_user_num bigint, sleep_user_num bigint, new_add_user_num bigint, total_user_num bigint,
  data_dt string, new_user_num bigint, new_sleep_user_num bigint, new_user_to_active_user_num bigint,
  new_active_user_num bigint, lose_active_user_num bigint, new_increase_silence_user_num bigint,
  silenceto_active_user_num bigint, new_increase_sleep_user_num bigint, new_increase_lose_user_num bigint,
  register_no_order_num bigint, new_active_to_silence_user_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
