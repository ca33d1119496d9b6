package com.calvatro.horse.spark.dr.patient

import com.calvatro.horse.spark.dr.EsIndexes.{documents, job, labels, load, mapping}
import org.junit.Assert.assertEquals
import org.junit.Test

/** dr.patient.BiPatient through its main on dr/patient.sql (env 'hl'), read back from the tests' Elasticsearch. */
class PatientJobsTest {

  @Test def patientIndexesThePatientsWithTheirBandsHistoryAndLabels(): Unit = {
    load("/dr/patient.sql")
    mapping("patient_mapping.json", """{"properties": {"id": {"type": "long"}, "age_range": {"type": "keyword"}}}""")
    labels(4, "('PAT1', 1, 3, 4, 0), ('PAT8', 2, 3, 4, 0)")
    BiPatient.main(job("hl"))
    // 31: a woman of the 18-60 band, 170-179 cm, her weight no whole number; the side tables' names by kind, an empty
    // kind as ''; 32: every coded field unknown (未知) and no side rows
    assertEquals(Seq(
      "女|adult|170-179|未知|已婚|AB型|阳性|never|asthma|diabetes||penicillin||appendix|null|重大意外事故|PAT1|8|31",
      "未知|未知|未知|未知|未知|未知|未知|null|null|null|null|null|null|null|null|null|PAT1|8|32"),
      documents("patient_alias_hl", "patient_gender", "age_range", "stature", "weight", "is_married", "blood_abo",
        "blood_rh", "smoking_status", "patient_disease_name", "disease_inheritance", "disease_history",
        "allergen_drug", "allergen_food", "surgery_name", "trauma_name", "transfuse_reason", "factLabelCodes_search",
        "company_id"))
  }
}
