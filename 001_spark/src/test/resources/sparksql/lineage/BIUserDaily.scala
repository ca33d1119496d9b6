// a job source that writes what its helper (UserPart) computes
object BIUserDaily {
  def calc(): Unit = {
    val users = UserPart.calc()
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, users, env, dt, spark)
  }
}
