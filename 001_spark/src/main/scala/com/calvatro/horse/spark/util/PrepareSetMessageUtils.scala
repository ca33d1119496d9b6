/*
 * Binds one MatchCandidate to positions 1 to 36 of a JDBC PreparedStatement, in a fixed order. The
 * SQL text used to prepare the statement must list its columns in exactly this order. Most values
 * use typed setters. Nullable flags and codes go through setObject with an explicit SQL type, so a
 * null reaches the database as SQL NULL. Several values are passed as strings via toString.
 */
package com.calvatro.horse.spark.util

import java.sql.{PreparedStatement, Types}

import com.calvatro.horse.spark.model.MatchCandidate

object PrepareSetMessageUtils {

  def setMessageUtils(ps: PreparedStatement, message: MatchCandidate): Unit = {

    ps.setLong(1, message.getMerchantId)
    // A null site id is bound as an explicit SQL null; a present one is bound as an integer.
    if (message.getSiteId==null) ps.setObject(2, null, Types.LONGNVARCHAR) else ps.setObject(2, message.getSiteId, Types.INTEGER)
    ps.setLong(3, message.getProductId)
    ps.setString(4, message.getProductName)
    ps.setString(5, message.getProductCode)
    ps.setString(6, message.getOpponProductCode)
    ps.setString(7, message.getOpponProductName)
    ps.setString(8, message.getOpponProductUrl)
    ps.setString(9, message.getOpponSiteId.toString)
    ps.setFloat(10, message.getScore)
    ps.setString(11, message.getCreatorId)
    ps.setString(12, message.getIsManual.toString)
    ps.setBoolean(13, message.getIsAuto)
    ps.setObject(14, message.getIsChampion, Types.INTEGER)
    ps.setBoolean(15, message.getIsCandidate)
    ps.setBoolean(16, message.getIsConfirm)
    ps.setBoolean(17, message.getIsDelete)
    // setObject with an explicit type lets a null value be written as SQL NULL instead of failing
    // on unboxing.
    ps.setObject(18, message.getFormulaYmbols, Types.BOOLEAN)
    ps.setObject(19, message.getFormulaNumber, Types.INTEGER)
    ps.setString(20, message.getRemarks)
    ps.setObject(21, message.getDataStatus, Types.BOOLEAN)
    ps.setObject(22, message.getIsInshop, Types.BOOLEAN)
    ps.setString(23, message.getMerchantCode)
    ps.setString(24, message.getMerchantName)
    ps.setObject(25, message.getIsMatch, Types.BOOLEAN)
    ps.setString(26, message.getJobid)
    // Brand values are stored as their string form, so the column holds whatever toString
    // produces.
    ps.setString(27, message.getProBrands.toString)
    ps.setDouble(28, message.getProAvgCount)
    ps.setString(29, message.getProTotalCount)
    ps.setDouble(30, message.getProAvgPing)
    ps.setDouble(31, message.getProTotalPing)
    ps.setString(32, message.getOppoBrands.toString)
    ps.setDouble(33, message.getOppoAvgCount)
    ps.setString(34, message.getOppoTotalCount)
    ps.setDouble(35, message.getOppoAvgPing)
    ps.setDouble(36, message.getOppoTotalPing)

  }

}
