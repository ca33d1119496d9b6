-- Input rows of dr.patient.BiPatient (an Elasticsearch index of patients), env 'hl', company 8 (the company of the
-- env's first user identity). Patient 31 (a woman born in 1990, 173 cm, 58.5 kg: no weight band) has a risk factor, a
-- disease and a hereditary one, a drug allergen, a surgery and a transfusion after an accident; patient 32 has nothing
-- else. The age bands are the D0303005 labels (one is not a band). MySQL bi.label_classify gives the label classes (PatientJobsTest puts
-- them there). Loaded by bin/spark-sql -f and by PatientJobsTest.
insert overwrite table ods.ods_ouser_u_user_identity partition (env='hl') (user_id, company_id) values (1, 8);

insert overwrite table ods.ods_ddjk_health_patient partition (env='hl')
(id, gender, birthday, stature, weight, is_married, education_level_name, province_name, city_name, blood_abo,
 blood_rh, phone, name)
values (31, 1, date '1990-06-01', '173', '58.5', 1, 'college', 'P1', 'T1', 3, 2, '139', 'Li'),
(32, null, null, null, null, null, null, null, null, null, null, null, 'Wang');

insert overwrite table ods.ods_ddjk_health_patient_risk_factor partition (env='hl')
(patient_id, smoking_status_name, drinking_frequency_name, eating_habit, exercise_frequency_name)
values (31, 'never', 'weekly', 'light', 'daily');

insert overwrite table ods.ods_ddjk_health_patient_disease partition (env='hl') (patient_id, disease_name, disease_type)
values (31, 'asthma', 0), (31, 'diabetes', 1);

insert overwrite table ods.ods_ddjk_health_patient_allergen partition (env='hl') (patient_id, allergen_type, allergen_name)
values (31, 1, 'penicillin');

insert overwrite table ods.ods_ddjk_health_patient_surgery partition (env='hl') (patient_id, surgery_name)
values (31, 'appendix');

insert overwrite table ods.ods_ddjk_health_patient_transfuse partition (env='hl') (patient_id, transfuse_reason)
values (31, 3);

insert overwrite table ods.ods_ddjk_cdss_lable partition (env='hl') (lable_code, lable_name, table_name, original_properties)
values ('A1', '(18,60] adult', 'D0303005', '名称'), ('A2', '(60,120] senior', 'D0303005', '名称'), ('A3', 'none', 'D0303005', '名称');

