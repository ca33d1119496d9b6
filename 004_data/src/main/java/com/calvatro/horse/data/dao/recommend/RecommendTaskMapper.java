/*
 * Declares a MyBatis mapper with a single query that returns the recommend task rows for one
 * company id.
 */
package com.calvatro.horse.data.dao.recommend;

import com.calvatro.horse.model.recommend.RecommendTaskInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface RecommendTaskMapper {

	List<RecommendTaskInfo> queryRecommendTaskInfoList(@Param("companyId") Long companyId);

}
