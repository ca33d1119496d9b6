// a helper source: it writes nothing, its SQL counts for the job that calls it (BIUserDaily)
object UserPart {
  val userSql =
    """
      |select u.user_id, u.pv from dws.dws_user_daily u where u.env = '#env#'
      |""".stripMargin

  def calc(): DataFrame = spark.sql(userSql)
}
