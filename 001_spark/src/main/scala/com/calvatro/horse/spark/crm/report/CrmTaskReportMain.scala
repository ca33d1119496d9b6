/*
 * Runs the whole CRM report pipeline in order: import marketing config and node records, prepare
 * data, then compute reports, all from one request.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.common.EnvUtil

object CrmTaskReportMain {
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    //数据导入
    CrmImportMktConfig.importData(dataSetRequest)
    CrmImportMktConfig.importMktNodeRecord(dataSetRequest)
    //准备数据
    CrmTaskReportPrepareData.prepareData(dataSetRequest)
    //计算数据
    CrmTaskReportCalc.calcAndSave(dataSetRequest)
  }

}
