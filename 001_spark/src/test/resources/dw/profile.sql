-- Input rows of the dw.content, dw.global, dw.partner (env 'dw7x', company 7), dw.insight (env 'face') and dw.userbeh
-- (env 'beh') jobs, day 2024-03-01. BIContent and BIPartnerUser also read MySQL bi.label_classify (DwProfileJobsTest
-- puts its rows there). Loaded by bin/spark-sql -f and by DwProfileJobsTest.
insert overwrite table ods.ods_ouser_u_user_identity partition (env='dw7x') (user_id, company_id) values (1, 7);

-- content: level-1 topics 101 symptom and 102 organ (103 deleted); article 1 on fever (101) and lung (102), article 2
-- deleted; question (answer) 5 on lung; scale 9001; rumour questions 50 (on flu) and 51
insert overwrite table ods.ods_ddjk_content_standard_topic partition (env='dw7x')
(id, topic_name, topic_level, delete_status, parent_topic_id)
values (101, 'symptom', 1, 0, null), (102, 'organ', 1, 0, null), (103, 'gone', 1, 1, null), (201, 'fever', 2, 0, 101),
(203, 'lung', 2, 0, 102);
insert overwrite table ods.ods_ddjk_content_content_topic partition (env='dw7x') (content_id, topic_id, content_type)
values (1, 201, 1), (1, 203, 1), (5, 203, 5);
insert overwrite table ods.ods_ddjk_content_article partition (env='dw7x') (id, article_title, article_level, delete_status)
values (1, 'Flu guide', 'A', 0), (2, 'Old guide', 'B', 1);
insert overwrite table ods.ods_ddjk_content_question partition (env='dw7x') (id, title, delete_status)
values (5, 'What is pneumonia', 0);
insert overwrite table ods.ods_ddjk_content_content_channel partition (env='dw7x') (content_id, channel_name, content_type)
values (1, 'flu', 1), (5, 'pneumonia', 5);
insert overwrite table ods.ods_ddjk_health_paper partition (env='dw7x') (paper_no, paper_name)
values ('9001', 'PHQ-9'), ('9001', 'PHQ-9');
insert overwrite table ods.ods_ddjk_health_paper_dept partition (env='dw7x') (paper_no, dept_name) values ('9001', 'psychiatry');
insert overwrite table ods.ods_ddjk_health_paper_disease partition (env='dw7x') (paper_no, disease_name)
values ('9001', 'depression');
insert overwrite table ods.ods_ddjk_health_disease_center_question partition (env='dw7x') (id, question_name)
values (50, 'Does garlic cure flu'), (51, 'Is coffee safe');
insert overwrite table ods.ods_ddjk_health_disease_center_question_disease partition (env='dw7x') (question_id, disease_name)
values (50, 'flu');

-- red lines: uv has a setting in this env, pv only in another
insert overwrite table ods.ods_bi_bi_redline partition (env='dw7x')
(id, company_id, indicator_code, default_redline_value, default_alert_value, data_type, difference_type)
values (1, 7, 'uv', '100', '80', 1, 2), (2, 7, 'pv', '50', '40', 1, 1);
insert overwrite table ods.ods_bi_bi_redline_config partition (env='dw7x')
(indicator_id, company_id, redline_value, alertline_value, effective_role, effective_role_org_id, setting_role,
 setting_role_org_id, warning_mailbox)
values (1, 7, '120', '90', 'admin', 30, 'boss', 31, 'a@x');
insert overwrite table ods.ods_bi_bi_redline_config partition (env='dw7y') (indicator_id, company_id, redline_value)
values (2, 7, '60');

-- partners: 1 with profession 230 (another profession left out), work, school, association, a disease (another
-- deleted) and a service; 2 with a deleted service only
insert overwrite table ods.ods_ddjk_user_partner_user partition (env='dw7x') (id, phone, full_name, virtual_service_num)
values (1, '139', 'Dr Li', 'V1'), (2, '137', 'Dr Wu', null);
insert overwrite table ods.ods_ddjk_user_partner_education_info partition (env='dw7x') (partner_id, school)
values (1, 'PKU');
insert overwrite table ods.ods_ddjk_user_partner_profession_info partition (env='dw7x')
(partner_id, profession_code, org_name, dept_name, title_name, province_name, city_name)
values (1, '230', 'Hosp A', 'Cardio', 'Chief', 'Beijing', 'Beijing'), (1, '100', 'Clinic', 'x', 'x', 'x', 'x');
insert overwrite table ods.ods_ddjk_user_partner_work_experience partition (env='dw7x')
(partner_id, org_name, dept_name, title, province_name, city_name)
values (1, 'Hosp B', 'ER', 'Doctor', 'Tianjin', 'Tianjin');
insert overwrite table ods.ods_ddjk_user_partner_association_info partition (env='dw7x') (partner_id, association_name)
values (1, 'CMA');
insert overwrite table ods.ods_ddjk_user_partner_adept_disease partition (env='dw7x') (partner_id, disease_name, delete_status)
values (1, 'angina', 0), (1, 'flu', 1);
insert overwrite table ods.ods_ddjk_malll_consultation_service partition (env='dw7x') (partner_id, service_name, delete_status)
values (1, 'video', 0), (2, 'phone', 1);

-- faces: user 1 pays orders SO1 to SO4 at 10:00:00; face F1 is seen twice within a minute of them and once over ten
-- minutes around them, F2 once, F3 two hours later
insert overwrite table dwd.dwd_trade_order_inc partition (env='face', dt='2024-03-01')
(order_code, user_id, company_id, order_payment_type, order_payment_confirm_date, create_time)
values ('SO1', 1, 7, 1, '2024-03-01 10:00:00', '2024-03-01 09:00:00'), ('SO2', 1, 7, 1, '2024-03-01 10:00:00', '2024-03-01 09:00:00'),
('SO3', 1, 7, 1, '2024-03-01 10:00:00', '2024-03-01 09:00:00'), ('SO4', 1, 7, 1, '2024-03-01 10:00:00', '2024-03-01 09:00:00');
insert overwrite table dim.dim_user partition (env='face') (id, mobile, company_id) values (1, '13800000000', 7);
insert overwrite table ods.ods_bi_insight_user_time_line_inc partition (env='face', dt='2024-03-01')
select 'F1', unix_timestamp('2024-03-01 10:00:30'), unix_timestamp('2024-03-01 10:00:50')
union all select 'F1', unix_timestamp('2024-03-01 09:59:30'), unix_timestamp('2024-03-01 10:00:40')
union all select 'F1', unix_timestamp('2024-03-01 09:55:00'), unix_timestamp('2024-03-01 10:05:00')
union all select 'F2', unix_timestamp('2024-03-01 10:00:10'), unix_timestamp('2024-03-01 10:00:20')
union all select 'F3', unix_timestamp('2024-03-01 12:00:00'), unix_timestamp('2024-03-01 12:00:10');
insert overwrite table ods.ods_bi_insight_user partition (env='face') (insight_face_id, gender, age_desc)
values ('F1', 'Male', '青年期'), ('F2', 'Female', '老年期'), ('F3', 'Male', '婴儿期');

-- behaviour: visitor g1 opens the home page, searches flu, views and carts product 100 of store 30, comes back in the
-- afternoon; visitor g2 comes from baidu (channel given by name); visitor g3 in the evening on an unknown channel, first
-- anonymous, then logged in as user 1; an event without page is left out
insert overwrite table dim.dim_user partition (env='beh') (id, name, mobile, company_id, membership_level_name, nick_name)
values (1, 'ann', 'm1', 7, 'gold', 'Annie');
insert overwrite table dim.dim_mp partition (env='beh')
(id, merchant_id, company_id, category_id, category_name, brand_id, brand_name, store_id)
values (100, 10, 7, 3, 'drugs', 8, 'B8', 30);
insert overwrite table dim.dim_merchant partition (env='beh') (org_id, org_type, org_name, company_id, merchant_id)
values (30, 2, 'store30', 7, 10), (10, 1, 'merchant10', 7, null);
insert overwrite table ods.ods_cms_cms_module partition (env='beh') (id, template_code, company_id)
values (5, 'goods-recommend', 7);
insert overwrite table ods.ods_bi_sys_channel partition (env='beh') (company_id, channel_code, channel_name, version_no)
values (7, 'C1', 'shop', 1);
insert overwrite table ods.ods_bi_user_behavior_source_inc partition (env='beh', dt='2024-03-01')
(id, gu, st, cp, pp, ev, pri, kw, tz, company_id, user_id, fs, store_id, channel_code)
values
(1, 'g1', '2', 'http://m.shop.com/index', null, 0, null, null, '2024-03-01 09:00:00', 7, null, 1, null, 'C1'),
(2, 'g1', '2', 'http://m.shop.com/search?kw=flu', 'http://m.shop.com/index', 1, null, 'flu', '2024-03-01 09:05:00', 7,
 null, 1, null, 'C1'),
(3, 'g1', '2', 'http://m.shop.com/detail/100', 'http://m.shop.com/search?kw=flu', 2, '100', null, '2024-03-01 09:06:00',
 7, null, 1, 30, 'C1'),
(4, 'g1', '2', 'http://m.shop.com/detail/100', 'http://m.shop.com/detail/100', 4, '100', null, '2024-03-01 09:10:00', 7,
 null, 1, 30, 'C1'),
(5, 'g1', '2', 'http://m.shop.com/index', null, 0, null, null, '2024-03-01 15:00:00', 7, null, 1, null, 'C1'),
(6, 'g2', '2', 'http://m.shop.com/index', 'https://www.baidu.com/s?wd=flu', 0, null, null, '2024-03-01 12:00:00', 7,
 null, 1, null, 'shop'),
(7, 'g3', '2', 'http://m.shop.com/index', null, 0, null, null, '2024-03-01 20:00:00', 7, 1, 1, null, 'X9'),
(8, 'g1', '2', null, null, 3, null, null, '2024-03-01 09:30:00', 7, null, 1, null, 'C1'),
(9, 'g3', '2', 'http://m.shop.com/index', null, 0, null, null, '2024-03-01 19:50:00', 7, null, 1, null, 'X9');
