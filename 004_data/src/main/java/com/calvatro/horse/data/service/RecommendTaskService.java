package com.calvatro.horse.data.service;

import com.calvatro.horse.model.recommend.RecommendTaskInfo;

import java.util.List;

/**
 * Recommend tasks of a company; single tasks are looked up by scene_channel_terminal key from
 * the cache the last reload built.
 */
public interface RecommendTaskService {

    List<RecommendTaskInfo> queryRecommendTaskInfoList(Long companyId);

    RecommendTaskInfo queryRecommendTaskInfo(String key, Long companyId);

    String queryTaskCode(String key, Long companyId);
}
