package com.calvatro.horse.spark.dr.medical

import com.calvatro.horse.spark.dr.EsIndexes.{documents, job, labels, load, mapping}
import org.junit.Assert.assertEquals
import org.junit.Test

/** dr.medical.BiMedical through its main on dr/medical.sql (env 'hl'), read back from the tests' Elasticsearch. */
class MedicalJobsTest {

  @Test def medicalIndexesTheHospitalsWithTheirDepartmentsRanksAndLabelsUnderTheEnvsAlias(): Unit = {
    load("/dr/medical.sql")
    mapping("medical_mapping.json", """{"properties": {"id": {"type": "long"}, "org_name": {"type": "keyword"}}}""")
    labels(7, "('MED1', 1, 3, 7, 0), ('MED9', 1, 3, 7, 1), ('MED8', 1, 2, 7, 0)")
    BiMedical.main(job("hl"))
    // the diseases' commas become spaces; the deleted and level-2 label classes are left out
    assertEquals(Seq("City Hospital|general|level 3A|public|heart lung|5|cardiology|2023|MED1|8|1",
      "Town Clinic|clinic|level 1|private|null|null|null|null|MED1|8|2"),
      documents("medical_alias_hl", "org_name", "hospital_type", "hospital_level", "hospital_nature", "diseases",
        "org_rank", "standard_dept_name", "org_rank_year", "factLabelCodes_search", "company_id"))
  }
}
