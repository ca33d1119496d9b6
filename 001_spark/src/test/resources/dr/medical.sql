-- Input rows of dr.medical.BiMedical (an Elasticsearch index of hospitals), env 'hl', company 8 (the company of the
-- env's first user identity). Hospital 1 has a department, a ranking year and two diseases, hospital 2 none. MySQL
-- bi.label_classify gives the label classes (MedicalJobsTest puts them there). Loaded by bin/spark-sql -f and the test.
insert overwrite table ods.ods_ouser_u_user_identity partition (env='hl') (user_id, company_id) values (1, 8);

insert overwrite table ods.ods_ddjk_user_standard_medical_org partition (env='hl')
(id, org_name, hospital_type_name, hospital_level_name, hospital_nature_name, province_name, city_name, diseases,
 org_rank)
values (1, 'City Hospital', 'general', 'level 3A', 'public', 'P1', 'T1', 'heart,lung', 5),
(2, 'Town Clinic', 'clinic', 'level 1', 'private', 'P1', 'T2', null, null);

insert overwrite table ods.ods_ddjk_user_standard_org_dept partition (env='hl') (org_id, standard_dept_second_name)
values (1, 'cardiology'), (1, 'cardiology');

insert overwrite table ods.ods_ddjk_cdss_d0312009 partition (env='hl') (name, rankYear) values ('City Hospital', '2023');
