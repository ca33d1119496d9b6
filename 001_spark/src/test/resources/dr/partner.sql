-- Input rows of dr.partner.BIPartnerProfile (an Elasticsearch index of doctors), env 'hl': doctor 21 as dw.partner's
-- BIPartnerUser writes it. Loaded by bin/spark-sql -f and by PartnerJobsTest.
insert overwrite table dwd.dwd_user_partner partition (env='hl')
(doctor_id, phone, full_name, dept_name, title_name, org_name, disease_name, company_id, factlabelcodes_search)
values (21, '137', 'Dr Wu', 'cardiology', 'chief', 'City Hospital', 'heart', 8, 'PT1');
