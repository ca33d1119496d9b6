-- Input rows of the dw.mp, dw.opms and dw.merchant jobs: env 'dw7', company 7, day 2024-03-01 (history 2024-02-29).
-- Categories 3 drugs and 4 food under 1 all (6 deleted); merchant 10 with stores 30 and 31; channel C1 'shop'.
-- Loaded by bin/spark-sql -f and by DwProductJobsTest.
insert overwrite table ods.ods_product_category partition (env='dw7')
(id, company_id, code, name, full_id_path, full_name_path, is_deleted)
values (3, 7, 'C3', 'drugs', '1>3', 'all>drugs', 0), (4, 7, 'C4', 'food', '1>4', 'all>food', 0),
(6, 7, 'C6', 'old', '1>6', 'all>old', 1);

insert overwrite table ods.ods_bi_sys_channel partition (env='dw7') (company_id, channel_code, channel_name, version_no)
values (7, 'C1', 'shop', 1);

-- merchant products: 100 and 101 (101 takes category and brand from 100, its ref), 102 refers to nothing; 110-115
-- only carry prices for the category bands (drugs 10, 10, 10, 100: spread wider than the mean; food 50, 60)
insert overwrite table ods.ods_product_merchant_product partition (env='dw7')
(id, ref_id, merchant_id, product_id, chinese_name, english_name, first_shelf_time, create_time, company_id, code,
 type_of_product, parent_id, channel_code, store_id, can_sale, category_id, brand_id, merchant_product_id)
values
(100, 100, 10, 500, '感冒药', 'cold', '2024-01-02', '2024-01-01 00:00:00', 7, 'M100', 1, 0, 'C1', 30, 1, 3, 8, 99),
(101, 100, 10, 500, '感冒药', 'cold', null, '2024-01-03 00:00:00', 7, 'M100', 1, 100, 'C1', 31, 0, null, null, 98),
(102, 999, 10, 501, 'x', 'x', null, null, 7, 'M102', 1, 0, 'C1', 30, 1, 3, 8, 97),
(110, 110, 10, 510, 'a', 'a', null, null, 7, 'M110', 1, 0, '-1', -1, 1, 3, null, null),
(111, 111, 10, 511, 'b', 'b', null, null, 7, 'M111', 1, 0, '-1', -1, 1, 3, null, null),
(112, 112, 10, 512, 'c', 'c', null, null, 7, 'M112', 1, 0, '-1', -1, 1, 3, null, null),
(113, 113, 10, 513, 'd', 'd', null, null, 7, 'M113', 1, 0, '-1', -1, 1, 3, null, null),
(114, 114, 10, 514, 'e', 'e', null, null, 7, 'M114', 1, 0, '-1', -1, 1, 4, null, null),
(115, 115, 10, 515, 'f', 'f', null, null, 7, 'M115', 1, 0, '-1', -1, 1, 4, null, null);

insert overwrite table ods.ods_product_merchant_product_price partition (env='dw7')
(company_id, merchant_id, store_id, channel_code, product_id, merchant_product_id, purchase_price_with_tax,
 purchase_price_without_tax, sale_price_with_tax, sale_price_without_tax)
values (7, 10, 30, 'C1', 500, 100, 5.00, 4.50, 35.00, 31.00),
(7, 10, -1, '-1', 510, 110, null, null, 10.00, null), (7, 10, -1, '-1', 511, 111, null, null, 10.00, null),
(7, 10, -1, '-1', 512, 112, null, null, 10.00, null), (7, 10, -1, '-1', 513, 113, null, null, 100.00, null),
(7, 10, -1, '-1', 514, 114, null, null, 50.00, null), (7, 10, -1, '-1', 515, 115, null, null, 60.00, null);

-- the common price level of company 7 (prices of an unsplit category below 55 are low, above it high)
insert overwrite table ads.indicator_definition partition (env='dw7')
(company_id, topic, channel_code, name, code, value, version)
values (7, 'tag', 'all', 'common price level', 'common_price_level', '55', '1');

insert overwrite table ods.ods_product_brand partition (env='dw7') (id, company_id, name, alias, code)
values (8, 7, 'B8', 'b8', 'BC8');

insert overwrite table ods.ods_ouser_org_info partition (env='dw7')
(id, parent_org_code, org_code, org_type, org_sub_type, org_name, third_org_code, data_source, create_time, company_id)
values (10, 'P0', 'O10', 1, 0, 'merchant10', 'T10', 1, '2024-01-01 00:00:00', 7),
(30, 'O10', 'S30', 2, 0, 'store30', null, 1, '2024-01-02 00:00:00', 7),
(31, 'O10', 'S31', 2, 0, 'store31', null, 1, '2024-01-03 00:00:00', 7);

insert overwrite table ods.ods_front_merchant_product_rating partition (env='dw7')
(mp_id, channel_code, company_id, rating_user_count, positive_count, moderate_count, negative_count)
values (100, 'C1', 7, 10, 8, 1, 1);

insert overwrite table ods.ods_product_merchant_product_barcode partition (env='dw7')
(merchant_product_id, merchant_id, company_id, type, bar_code)
values (100, 10, 7, 0, '690100'), (100, 10, 7, 1, 'BOX100');

insert overwrite table ods.ods_product_mp_purchase_control partition (env='dw7') (merchant_product_id, company_id, can_purchase)
values (100, 7, 1);

insert overwrite table ods.ods_product_merchant_prod_media partition (env='dw7') (merchant_prod_id, picture_url)
values (100, 'http://img/100.jpg');

-- colour of 100: code c1, named 红 in its selected values; size XL (input type 3: the value itself)
insert overwrite table ods.ods_product_attribute partition (env='dw7') (id, company_id, name, input_type)
values (1, 7, '颜色', 1), (2, 7, '尺码', 3);
insert overwrite table ods.ods_product_mp_attribute partition (env='dw7')
(mp_id, att_name_id, company_id, att_value, att_values, select_values, added_values)
values (100, 1, 7, null, 'c1', '[{"code":"c1","value":"红"}]', null), (100, 2, 7, 'XL', null, null, null);

-- orders of user 1 on 2024-03-01: SO7 paid online, SO8 cash on delivery (channel given by name) both with product 700;
-- 701 was first bought on 2024-02-29
insert overwrite table ods.ods_oms_so_inc partition (env='dw7', dt='2024-03-01')
(order_code, user_id, company_id, order_payment_type, order_payment_confirm_date, create_time, sys_source)
values ('SO7', 1, 7, 1, '2024-03-01 10:00:00', '2024-02-29 09:00:00', 'C1'),
('SO8', 1, 7, 2, null, '2024-03-01 08:00:00', 'shop'),
('SO9', 1, 7, 1, '2024-03-02 10:00:00', '2024-03-01 07:00:00', 'C1');
insert overwrite table ods.ods_oms_so_item_inc partition (env='dw7', dt='2024-03-01')
(order_code, user_id, store_mp_id, company_id)
values ('SO7', 1, 700, 7), ('SO7', 1, 701, 7), ('SO8', 1, 700, 7), ('SO9', 1, 702, 7);
insert overwrite table dwd.dwd_user_first_pay_mp_inc partition (env='dw7', dt='2024-02-29')
(user_id, first_product_id, first_product_time, company_id, order_code, channel_code) values (1, 701, '2024-02-28 10:00:00', 7, 'SO0', 'C1');

-- purchase orders: PO1 audited, PO2 completed; PO1's lines in category 3 and in no category, PO2's in deleted 6
insert overwrite table ods.ods_opms_purchase_order_inc partition (env='dw7', dt='2024-03-01')
(purchase_code, purchase_merchant_code, order_status, purchase_status, company_id, cost_with_tax_amt)
values ('PO1', 'O10', 3, 1, 7, 100.00), ('PO2', 'O10', 5, 2, 7, 50.00);
insert overwrite table ods.ods_opms_purchase_order_product_inc partition (env='dw7', dt='2024-03-01')
(purchase_code, mp_id, mp_code, mp_name, category_id, purchase_count, company_id)
values ('PO1', 100, 'M100', '感冒药', 3, 10, 7), ('PO1', 102, 'M102', 'x', 9, 1, 7), ('PO2', 114, 'M114', 'e', 6, 2, 7);

-- merchant 10's merchant info and store 30's store info (BIMerchant)
insert overwrite table ods.ods_ouser_merchant_org_info partition (env='dw7')
(id, org_id, audit_status, business_status, business_period_begin, business_period_end, registered_deposit,
 accounting_unit_id, create_time, company_id)
values (1, 10, 1, 1, '2024-01-01', '2030-01-01', 1000.00, 5, '2024-01-01 00:00:00', 7);
insert overwrite table ods.ods_ouser_store_org_info partition (env='dw7')
(company_id, org_id, id, audit_status, accounting_unit_id, store_type, logo_url, staff_nums, country_code, country_name,
 province_code, province_name, city_code, city_name, region_code, region_name, detail_address, `desc`, business_state,
 business_license_url, sign_url, longitude, latitude, service_type, create_time, merchant_id)
values (7, 30, 2, 1, 6, 1, 'logo', 5, 'CN', 'China', '11', 'Beijing', '1101', 'Beijing', '110101', 'Dongcheng',
 'street 1', 'open late', 1, 'lic', 'sign', '116.4', '39.9', 1, '2024-01-02 00:00:00', 10);

-- the older schema: BIMerchantProductBak (category 5 cold under 3 drugs under the self-parented root 1) and
-- BIMerchantProductInc (merchant product 300 on 2024-03-01)
insert overwrite table ads.category partition (env='dw7') (id, parent_id, code, name, company_id, is_deleted)
values (1, 1, 'C1', 'all', 7, 0), (3, 1, 'C3', 'drugs', 7, 0), (5, 3, 'C5', 'cold', 7, 0);
insert overwrite table ads.merchant_product partition (env='dw7')
(id, merchant_id, product_id, chinese_name, english_name, first_shelf_time, create_time, company_id, code,
 type_of_product, parent_id, sale_price_with_tax, channel_code, store_id, can_sale, ref_id, is_deleted)
values (200, 10, 600, '药', 'med', '2024-01-01', '2024-01-01 00:00:00', 7, 'M200', 1, 0, 30.00, 'C1', 30, 1, 200, 0);
insert overwrite table ads.product partition (env='dw7') (id, company_id, english_name, code, category_id, brand_id)
values (600, 7, 'med-en', 'P600', 5, 8);
insert overwrite table ads.brand partition (env='dw7') (id, company_id, name, alias, code) values (8, 7, 'B8', 'b8', 'BC8');
insert overwrite table adw.bi_merchant partition (env='dw7') (org_id, org_code, org_name, is_test_merchant, company_id)
values (10, 'O10', 'merchant10', 1, 7), (30, 'S30', 'store30', null, 7);
insert overwrite table ads.merchant_product_price partition (env='dw7')
(product_id, merchant_id, store_id, channel_code, company_id, is_available, purchase_price_with_tax,
 purchase_price_without_tax)
values (600, 10, -1, '-1', 7, 1, 5.00, 4.50), (600, 10, 30, 'C1', 7, 1, 6.00, 5.50);
insert overwrite table ads.merchant_product_rating partition (env='dw7')
(mp_id, channel_code, company_id, rating_user_count, positive_count, moderate_count, negative_count)
values (200, 'C1', 7, 4, 3, 1, 0);
insert overwrite table ads.merchant_prod_att_name partition (env='dw7') (id, merchant_product_id, att_name_id, company_id)
values (1, 200, 11, 7), (2, 200, 12, 7);
insert overwrite table ads.merchant_prod_att_value partition (env='dw7') (merchant_prod_att_name_id, att_value_id, company_id)
values (1, 21, 7), (2, 22, 7);
insert overwrite table ads.attribute_name partition (env='dw7') (id, name, company_id) values (11, '颜色', 7), (12, '尺码', 7);
insert overwrite table ads.attribute_value partition (env='dw7') (id, value, company_id) values (21, '白', 7), (22, 'M', 7);
insert overwrite table adw.bi_category_level partition (env='dw7')
(category_id, min_price, max_price, level_flag, company_id) values (5, 0, 100, 'middle', 7), (5, 100, 200, 'high', 7);

insert overwrite table ds.merchant_product_inc partition (env='dw7', dt='2024-03-01')
(id, merchant_id, product_id, chinese_name, english_name, first_shelf_time, create_time, company_id, code,
 management_state, bar_code, type_of_product)
values (300, 10, 700, '片', 'tab', '2024-03-01', '2024-03-01 08:00:00', 7, 'M300', 1, '690300', 1),
(301, 11, 999, 'y', 'y', null, '2024-03-01 09:00:00', 7, 'M301', 0, null, 1);
insert overwrite table ds.product partition (env='dw7')
(id, company_id, chinese_name, english_name, ean_no, code, category_tree_node_id, brand_id)
values (700, 7, '片剂', 'tablet', 'EAN700', 'P700', 5, 8);
insert overwrite table ds.category partition (env='dw7') (id, company_id, name, code, full_id_path, full_name_path)
values (5, 7, 'cold', 'C5', '0-3-5', 'all-drugs-cold');
insert overwrite table ds.brand partition (env='dw7') (id, company_id, name, alias, code) values (8, 7, 'B8', 'b8', 'BC8');
insert overwrite table ds.merchant partition (env='dw7') (id, company_id, merchant_code, name) values (10, 7, 'MC10', 'merchant10');
