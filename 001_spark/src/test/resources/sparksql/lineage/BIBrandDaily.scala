// a job source as BILineageTableHdfs reads it: its output table is TableNameEnum's (adr.bi_brand_daily)
object BIBrandDaily {
  val brandSql =
    """
      |select o.brand_id, sum(o.amount) as amount from dwd.dwd_trade_order_inc o join dim.dim_brand b on o.brand_id = b.id
      |where o.env = '#env#' group by o.brand_id
      |""".stripMargin

  def calc(): Unit = SQLUtil.doInsertNewDirectorySQLAtomic(tableName, brandSql, env, dt, spark)
}
