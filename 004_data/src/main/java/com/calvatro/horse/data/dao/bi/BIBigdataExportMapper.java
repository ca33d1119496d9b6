/*
 * Returns a count for a caller-named table and runs a caller-supplied SQL string.
 */
package com.calvatro.horse.data.dao.bi;

import org.apache.ibatis.annotations.Param;

public interface BIBigdataExportMapper {

    Long countDataDt(@Param("tableName") String tableName);

    void excuteSql(@Param("excuteSql") String excuteSql);
}
