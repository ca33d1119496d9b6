/*
 * Inserts TUserBehavior rows one at a time or as a list, bound as behavior and list. Each returns
 * the int row count MyBatis reports.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.data.model.behavior.TUserBehavior;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TUserBehaviorMapper {
    int insertList(@Param("list") List<TUserBehavior> userBehavior);

    int insert(@Param("behavior") TUserBehavior userBehavior);
}
