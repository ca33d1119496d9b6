/*
 * Reads Area records through MyBatis: all areas, optionally for one company, or a subset picked
 * from a list of ids or codes within a company.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.osc.Area;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AreaMapper {

    /**
     * 查找所有地址信息
     *
     * @return
     * @throws Exception
     */
    List<Area> queryAllAreas(@Param("companyId") Long companyId) throws Exception;

    List<Area> queryAllAreas() throws Exception;

    List<Area> queryAreasByIds(@Param("ids") List<Long> areaIds, @Param("companyId") int companyId) throws Exception;

    /**
     * Binds its list under the same name, ids, as queryAreasByIds, so the statement reads it as
     * ids whatever the values stand for.
     */
    List<Area> queryAreasByCodes(@Param("ids") List<Long> areaIds, @Param("companyId") int companyId) throws Exception;
}
