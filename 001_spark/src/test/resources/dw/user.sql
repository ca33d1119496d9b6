-- Input rows of the dw.user jobs: env 'dw7', company 7, days 2024-03-01 and 2024-03-02.
-- Users 1 (ann, with an emoji in her name, gold level, vip type, an address, two identical union logins) and 2 (bob,
-- silver, no member type); user 3 has an identity without a level, user 4 no company.
-- Loaded by bin/spark-sql -f and by DwUserJobsTest.
insert overwrite table ods.ods_ouser_u_user partition (env='dw7') (id, username, password, create_time, company_id)
values (1, 'ann😀', 'pw', '2024-01-01 10:00:00', 7), (2, 'bob', 'pw', '2024-01-02 10:00:00', 7),
(3, 'cy', 'pw', '2024-01-03 10:00:00', 7), (4, 'dan', 'pw', '2024-01-04 10:00:00', null);

insert overwrite table ods.ods_ouser_u_user_identity partition (env='dw7')
(user_id, company_id, u_employee_id, u_employee_bind_time, mobile, email, nickname, birthday, head_pic_url, sex,
 identity_type_code, update_time, source_type, bound_store_id, is_available, is_deleted, member_level_id,
 member_type_id)
values
(1, 7, 70, '2024-01-05 00:00:00', '13800000000', 'a@x', 'Annie', '1990-05-01', 'h1', null, 45,
 '2024-02-01 00:00:00', 1, 30, 1, 0, 11, 21),
(2, 7, null, null, null, null, null, null, null, 1, 7, '2024-02-02 00:00:00', 2, null, 1, 0, 12, null),
(3, 7, null, null, '13900000000', null, null, null, null, 0, 7, null, null, null, 1, 0, null, null);

insert overwrite table ods.ods_ouser_uc_membership_level partition (env='dw7')
(id, level_name, growth_value, member_type, company_id)
values (11, 'gold', 100, 1, 7), (12, 'silver', 0, 1, 7), (13, 'diamond', 500, 1, 7), (14, 'basic', 0, 1, 8);

insert overwrite table ods.ods_ouser_uc_member_type partition (env='dw7') (id, member_type, member_type_name, company_id)
values (21, 2, 'vip', 7);

insert overwrite table ods.ods_ouser_u_union_login partition (env='dw7') (user_id, oauth_source_system)
values (1, 2), (1, 2);

insert overwrite table ods.ods_ouser_uc_user_address partition (env='dw7')
(user_id, company_id, is_default, country_code, country_name, province_code, province_name, city_code, city_name,
 region_code, region_name)
values (1, 7, 1, 'CN', 'China', '11', 'Beijing', '1101', 'Beijing', '110101', 'Dongcheng'),
(2, 7, 0, 'CN', 'China', '31', 'Shanghai', '3101', 'Shanghai', '310101', 'Huangpu');

-- accounts of users 1 and 3 (3 has no level, so the account job drops it too)
insert overwrite table ods.ods_ouser_user_account partition (env='dw7')
(id, entity_id, type, sub_type, entity_type, cumulate_amount, used_amount, balance_amount, total_amount)
values (900, 1, 1, 0, 1, 10.00, 2.00, 8.00, 10.00), (901, 4, 1, 0, 1, 5.00, 0.00, 5.00, 5.00);

-- account flows: one a day for user 1; the second day's process type has no config row
insert overwrite table ods.ods_ouser_user_account_flow_inc partition (env='dw7', dt='2024-03-01')
(user_account_id, entity_id, company_id, type, sub_type, entity_type, process_type, account_process_type,
 change_amount, cumulate_amount, total_amount, balance_amount, used_amount, change_detail, create_time, update_time)
values (900, 1, 7, 1, 0, 1, 2, 3, 5.00, 15.00, 15.00, 13.00, 2.00, 'order SO1', '2024-03-01 10:00:00',
 '2024-03-01 10:00:00');
insert overwrite table ods.ods_ouser_user_account_flow_inc partition (env='dw7', dt='2024-03-02')
(user_account_id, entity_id, company_id, type, sub_type, entity_type, process_type, account_process_type,
 change_amount, cumulate_amount, total_amount, balance_amount, used_amount, change_detail, create_time, update_time)
values (900, 1, 7, 1, 0, 1, 9, 3, -3.00, 15.00, 12.00, 10.00, 5.00, 'refund', '2024-03-02 11:00:00',
 '2024-03-02 11:00:00');

insert overwrite table ods.ods_ouser_user_account_process_type_config partition (env='dw7')
(name, type, sub_type, entity_type, process_type, account_process_type, company_id)
values ('order reward', 1, 0, 1, 2, 3, 7);

-- the older schema (BIUserInc): users 1 (platform 3, test merchant 50) and 2 (platform 9, identity type 7), and 3
-- without a company
insert overwrite table ds.u_user_inc partition (env='dw7', dt='2024-03-01')
(id, username, mobile, telephone, email, address, company_id, platform_id, create_time, merchant_id, is_deleted,
 identity_type_code, merchant_name, merchant_flag, parent_merchant_id, parent_merchant_name)
values (1, 'ann', '138', '010', 'a@x', 'addr', '7', 3, '2024-03-01 09:00:00', 50, 0, 45, 'shop', 1, 49, 'parent'),
(2, 'bob', '139', null, null, null, '7', 9, '2024-03-01 10:00:00', 51, 0, 7, null, 0, null, null),
(3, 'cy', null, null, null, null, null, 1, '2024-03-01 11:00:00', 50, 0, 7, null, 0, null, null);

insert overwrite table ds.uc_user_membership_level partition (env='dw7')
(entity_id, company_id, entity_type, membership_level_type, membership_level_code, is_deleted)
values (1, 7, 1, 2, 'L1', 0), (2, 7, 1, 2, 'L2', 1);

insert overwrite table ds.uc_membership_level partition (env='dw7') (level_code, level_name, member_type, company_id, is_deleted)
values ('L1', 'gold', 5, 7, 0);

insert overwrite table ds.uc_member_type partition (env='dw7') (member_type, member_type_name, company_id, is_deleted)
values (5, 'vip', 7, 0);

insert overwrite table ds.u_union_login partition (env='dw7') (user_id, oauth_username, oauth_source_system, is_deleted)
values (1, 'annie', 2, 0), (2, 'bobby', 1, 0);

insert overwrite table dw.bi_merchant partition (env='dw7') (id, is_test_merchant) values (50, 1);
