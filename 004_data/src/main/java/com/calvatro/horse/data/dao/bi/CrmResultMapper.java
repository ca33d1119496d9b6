/*
 * Keeps per-day CRM node tallies in three groups: users per node, products per node and user areas
 * per node. Each group pairs a list lookup, keyed by node, date and other fields, with an insert
 * and one or more counter updates. That shape suits looking up a day's row, inserting it when none
 * exists, and otherwise bumping its count.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.behavior.CrmNodeMp;
import com.calvatro.horse.model.behavior.CrmNodeUser;
import com.calvatro.horse.model.behavior.CrmUserArea;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CrmResultMapper {
    /**
     * Parameters are bound under snake_case names such as user_id, node_id and company_id, so the
     * statement must refer to them by those names.
     */
    List<CrmNodeUser> getNodeUser(@Param("user_id") Long user_id, @Param("node_id") Long node_id, @Param("company_id") Long company_id, @Param("date") java.sql.Date date);
    void insertNodeUser(CrmNodeUser crmNodeUser);
    void updateNodeUserCartNum(CrmNodeUser crmNodeUser);
    void updateNodeUserFavoriteNum(CrmNodeUser crmNodeUser);

    List<CrmNodeMp> getNodeMp(@Param("node_id") Long node_id, @Param("mp_id") Long mp_id, @Param("company_id") Long company_id, @Param("date") java.sql.Date date);
    void insertNodeMp(CrmNodeMp crmNodeMp);
    void updateNodeMpAddCartNum(CrmNodeMp crmNodeMp);
    void updateNodeMpFavoriteNum(CrmNodeMp crmNodeMp);

    /**
     * Unlike the other two lookups this one takes no company id. It matches on node, the province,
     * city and region names, and the date.
     */
    List<CrmUserArea> getNodeUserArea(@Param("node_id") Long node_id,
                                   @Param("province_name") String province_name,
                                   @Param("city_name") String city_name,
                                   @Param("region_name") String region_name,
                                   @Param("date") java.sql.Date date);
    void insertUserArea(CrmUserArea userArea);
    void updateUserAreaUserNum(CrmUserArea userArea);
}
