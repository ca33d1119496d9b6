/*
 * MyBatis mapper returning the membership level records of one user within a company as a list.
 */
package com.calvatro.horse.data.dao.ouser;

import com.calvatro.horse.model.crm.UserLevel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserMemberShipLevelMapper {
    public List<UserLevel> getUserLevelInfoByUserId(@Param("userId") Long userId, @Param("companyId") Long companyId);
}
