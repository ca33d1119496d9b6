-- Input rows of dr.store.BIStoreDaily: env 'sto', 2024-03-01, company 1, store 5 on channels C1 and C2. Visitors g1-g4
-- view (2, 13), add to and take from the cart (4; 12, 17), favour (3) and share (18) at store 5 on C1; g5's event 1 is
-- not counted and g6's view has no store. Loaded by bin/spark-sql -f and by StoreGuideJobsTest.
insert overwrite table dwd.dwd_user_behavior_inc partition (env='sto', dt='2024-03-01')
(id, guid, event_name, company_id, channel_code, channel_name, store_id, store_name)
values
(1, 'g1', 2, 1, 'C1', 'shop', 5, 's5'), (2, 'g1', 13, 1, 'C1', 'shop', 5, 's5'), (3, 'g2', 4, 1, 'C1', 'shop', 5, 's5'),
(4, 'g2', 12, 1, 'C1', 'shop', 5, 's5'), (5, 'g3', 17, 1, 'C1', 'shop', 5, 's5'), (6, 'g3', 3, 1, 'C1', 'shop', 5, 's5'),
(7, 'g4', 18, 1, 'C1', 'shop', 5, 's5'), (8, 'g5', 1, 1, 'C1', 'shop', 5, 's5'), (9, 'g6', 2, 1, 'C1', 'shop', null, null),
(10, 'g1', 2, 1, 'C2', 'app', 5, 's5');
