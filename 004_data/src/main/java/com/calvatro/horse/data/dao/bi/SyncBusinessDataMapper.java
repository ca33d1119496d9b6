/*
 * Runs caller-built SQL as an insert, update or delete. Because ${sql} substitutes the string
 * verbatim into the statement, it executes exactly as passed, with no parameter binding.
 */
package com.calvatro.horse.data.dao.bi;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

public interface SyncBusinessDataMapper {
    @Insert("${sql}")
    void syncDataInsert(@Param("sql") String sql);

    @Update("${sql}")
    void syncDataUpdate(@Param("sql") String sql);

    @Delete("${sql}")
    void syncDataDelete(@Param("sql") String sql);
}
