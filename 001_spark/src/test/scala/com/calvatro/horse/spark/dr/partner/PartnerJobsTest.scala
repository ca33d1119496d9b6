package com.calvatro.horse.spark.dr.partner

import com.calvatro.horse.spark.dr.EsIndexes.{documents, job, load, mapping}
import org.junit.Assert.assertEquals
import org.junit.Test

/** dr.partner.BIPartnerProfile through its main on dr/partner.sql (env 'hl'), read back from the tests' Elasticsearch. */
class PartnerJobsTest {

  @Test def partnerProfileIndexesTheDoctorsUnderTheirIds(): Unit = {
    load("/dr/partner.sql")
    mapping("doctor_mapping.json", """{"properties": {"doctor_id": {"type": "long"}, "full_name": {"type": "keyword"}}}""")
    BIPartnerProfile.main(job("hl"))
    assertEquals(Seq("21|Dr Wu|cardiology|chief|City Hospital|heart|null|8|PT1|21"), documents("doctor_alias_hl",
      "doctor_id", "full_name", "dept_name", "title_name", "org_name", "disease_name", "school", "company_id",
      "factLabelCodes_search"))
  }
}
