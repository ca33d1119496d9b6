/*
 * Computes price bands per product category for each company and writes them to a DWD table.
 * calcAndSave first builds a temp view holding each category's minimum, maximum, one-third price
 * range and a split flag. Flagged categories are cut into low, middle and high thirds by SQL. The
 * other categories keep one band, labelled by comparing it with a per-company common price level
 * indicator. The four results are unioned, rounded, inserted through SQLUtil, and the temp views
 * are dropped afterwards.
 */
package com.calvatro.horse.spark.dw.mp

import java.util

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

object BICategoryLevel extends DataSetCalcTrait[Object] {
  var tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_MP_CATEGORY_LEVEL}"

  /**
   * split_flag is 1 when the price standard deviation exceeds the mean, and diff_price is a third
   * of the range; e.g. min 10, max 40 gives diff 10 and bands [0,20), [20,30), [30,40].
   */
  val sql =
	  """
		  |select e.category_id,e.company_id,e.min_price,e.max_price,if(e.stddev_price>e.avg_price,1,0) as split_flag,
		  |(e.max_price-e.min_price)/3 as diff_price
		  |from(
		  | select a.id as category_id,a.company_id,mean(d.sale_price_with_tax) as avg_price,
		  | variance(d.sale_price_with_tax) as variance_price,stddev(d.sale_price_with_tax) as stddev_price,
		  | min(d.sale_price_with_tax) as min_price,max(d.sale_price_with_tax) as max_price
		  | from ods.ods_product_category a
		  | join ods.ods_product_merchant_product c on  c.env='#env#' and a.company_id = c.company_id and a.id = c.category_id
		  | join ods.ods_product_merchant_product_price d on d.env='#env#' and c.company_id = d.company_id and c.merchant_id = d.merchant_id
		  | and c.store_id = d.store_id and c.channel_code = d.channel_code and c.product_id = d.product_id
      | where a.env='#env#'
		  | group by a.company_id,a.id
		  |) e where e.min_price is not null and e.max_price is not null
    """.stripMargin

  /**
   * All four band queries emit the same column order (min_price, max_price, level_flag,
   * category_id, company_id), because the later union matches columns by position.
   */
  val noSplitSql =
	  """
		  |select min_price,max_price,'common' as level_flag,category_id,company_id from
		  |#categoryTempView# a
		  |where a.split_flag = 0
     """.stripMargin

  //  低价区间 [0,min_price+diff_price)位开区间
  val lowLevelSql =
	  """
		  |select 0 min_price,min_price+diff_price as max_price,'low' as level_flag,category_id,company_id from
		  |#categoryTempView# a
		  |where a.split_flag = 1
     """.stripMargin

  //  中间区间 [min_price+diff_price,min_price+diff_price*2)为左闭右开区间
  val middleLevelSql =
	  """
		  |select min_price+diff_price as min_price,min_price+diff_price*2 as max_price,'middle' as level_flag,
		  |category_id,company_id
		  |from #categoryTempView# a
		  |where a.split_flag = 1
     """.stripMargin

  //  高价区间[min_price+diff_price*2,max_price]闭区间
  val highLevelSql =
	  """
		  |select min_price+diff_price*2 as min_price,max_price,'high' as level_flag,category_id,company_id
		  |from
		  |#categoryTempView# a
		  |where a.split_flag = 1
     """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val indicatorDefinitionMap = IndicatorUtil.readIndicatorDefinition(dataSetRequest.env)

    // The millisecond suffix keeps view names from colliding with views left by earlier runs in
    // the same session.
    val categoryTempView = "bi_category_level" + System.currentTimeMillis()

	  spark.sql(sql.replaceAll("#env#",dataSetRequest.env)).createOrReplaceTempView(categoryTempView)

    val noSplitDataSet = spark.sql(noSplitSql.replaceAll("#categoryTempView#", categoryTempView))

    // Captured here so the DataFrame rebuilt from the mapped RDD keeps the same column types.
    val schema = noSplitDataSet.schema

    //    不需要拆分的直接输出，但是需要根据common_price_level标签，判断下价格等级
    val newNoSplitDataSet: RDD[Row] = noSplitDataSet.rdd.map(row => {

      val newList = ListBuffer[Row]()

      val min_price = row.getAs[java.math.BigDecimal]("min_price")
      val max_price = row.getAs[java.math.BigDecimal]("max_price")
      val company_id = row.getAs[Long]("company_id")

      var price_level = "low"

      //      获取常规商品价格等级
      val common_level_price = IndicatorUtil.getValue(indicatorDefinitionMap, company_id, "tag", "all", "common_price_level", 100)

    	println("common_level_price:" + common_level_price)

      // A band entirely at or above the level is high, entirely at or below it is low, and one
      // straddling it is middle; e.g. with level 50, prices 60–90 give high, 20–40 give low, and
      // 20–80 give middle.
      if (min_price.doubleValue() >= common_level_price) {
        price_level = "high"
      } else if (max_price.doubleValue() <= common_level_price) {
        price_level = "low"
      } else {
        price_level = "middle"
      }

      //      重新设置level_flag，将min_price设置为0
      val fieldIndex = row.fieldIndex("level_flag")
      val minPriceIndex = row.fieldIndex("min_price")

      val javaList: util.List[Any] = row.toSeq.asJava

      // The rows are copied into an ArrayList so that individual fields can be replaced with set.
      val newJavaList: util.List[Any] = new util.ArrayList[Any](javaList)

      newJavaList.set(fieldIndex, price_level)

      // Unsplit bands are made to start at zero, as the low band in lowLevelSql does.
      newJavaList.set(minPriceIndex, BigDecimal(0))

      val newRow = new GenericRowWithSchema(newJavaList.asScala.toArray, row.schema)

      newList += newRow

      // A one-element buffer is returned and then flattened by flatMap, so every input row yields
      // exactly one row.
      newList

    }).flatMap(x => x)

    val noSplitDF = spark.createDataFrame(newNoSplitDataSet, schema)

    //    union三种价格等级的数据集
    val resultDF = spark.sql(lowLevelSql.replaceAll("#categoryTempView#", categoryTempView))
	    .union(spark.sql(middleLevelSql.replaceAll("#categoryTempView#", categoryTempView)))
	    .union(spark.sql(highLevelSql.replaceAll("#categoryTempView#", categoryTempView)))
	    .union(noSplitDF)

    val resultTempView = "bi_category_level_result_temp_view" + System.currentTimeMillis()

    resultDF.createOrReplaceTempView(resultTempView)

    // Rows with null bounds are dropped, and prices are rounded to two decimals before insertion.
    val resultSql =
	    """
			  |select category_id,round(min_price,2) as min_price,round(max_price,2) as max_price,level_flag,company_id from #resultTempView#
			  |where min_price is not null and max_price is not null
      """.stripMargin

    SQLUtil.doInsertNewDirectorySQLAtomic(tableName,resultSql.replaceAll("#resultTempView#", resultTempView),dataSetRequest.env,spark)

    // Both temp views are dropped only after the insert has run.
    SQLUtil.dropTempTable(spark, categoryTempView, resultTempView)

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {

    // The command-line arguments are turned into the request that supplies env for the SQL
    // placeholders and the indicator lookup.
    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)

  }

}
