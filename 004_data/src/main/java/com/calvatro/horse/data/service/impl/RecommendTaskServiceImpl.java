/*
 * Serves per-company recommend task settings from an in-memory cache instead of querying on every
 * lookup. tryReload queries all task rows for a company, expands each into one map entry per
 * scene, channel and terminal-source combination, and then replaces that company's cached context
 * in one step. The two lookup methods read only from this cache and return null when the company
 * has no loaded context or the key is absent.
 */
package com.calvatro.horse.data.service.impl;

import com.calvatro.horse.data.dao.recommend.RecommendTaskMapper;
import com.calvatro.horse.data.service.AbstractCompanyDBService;
import com.calvatro.horse.data.service.RecommendTaskService;
import com.calvatro.horse.model.recommend.RecommendTaskInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecommendTaskServiceImpl extends AbstractCompanyDBService implements RecommendTaskService {
    @Autowired
    RecommendTaskMapper recommendTaskMapper;

    @Override
    public List<RecommendTaskInfo> queryRecommendTaskInfoList(Long companyId) {
        return recommendTaskMapper.queryRecommendTaskInfoList(companyId);
    }

    @Override
    public RecommendTaskInfo queryRecommendTaskInfo(String key, Long companyId) {
        RecommendCacheContext recommendCacheContext = recommendCacheContexts.get(companyId);
        if (null != recommendCacheContext && null != recommendCacheContext.sceneNoTaskCodeMap) {
            return recommendCacheContext.sceneNoTaskCodeMap.get(key);
        }
        return null;
    }

    @Override
    public String queryTaskCode(String key, Long companyId) {
        RecommendCacheContext recommendCacheContext = recommendCacheContexts.get(companyId);
        if (null != recommendCacheContext && null != recommendCacheContext.sceneNoTaskCodeMap) {
            RecommendTaskInfo recommendTaskInfo = recommendCacheContext.sceneNoTaskCodeMap.get(key);
            if (null != recommendTaskInfo)
                return recommendTaskInfo.getTaskCode();
        }
        return null;
    }

    @Override
    protected void tryReload(Long companyId) throws Exception {
        RecommendCacheContext recommendCacheContext = new RecommendCacheContext();
        reloadRecommendData(recommendCacheContext, companyId);
        recommendCacheContexts.put(companyId, recommendCacheContext);
    }

    private void reloadRecommendData(RecommendCacheContext recommendCacheContext, Long companyId) {
        reloadSceneNoTaskCode(recommendCacheContext, companyId);
    }

    private void reloadSceneNoTaskCode(RecommendCacheContext recommendCacheContext, Long companyId) {
        Map<String, RecommendTaskInfo> sceneNoTaskCodeTempMap = new HashMap<>();
        List<RecommendTaskInfo> recommendTaskInfos = queryRecommendTaskInfoList(companyId);
        if (CollectionUtils.isNotEmpty(recommendTaskInfos)) {
            for (RecommendTaskInfo recommendTaskInfo : recommendTaskInfos) {
                String taskCode = recommendTaskInfo.getTaskCode();
                String sceneCode = recommendTaskInfo.getSceneCode();
                String channelCodeStr = recommendTaskInfo.getChannelCode();
                String terminalSourceStr = recommendTaskInfo.getTerminalSource();
                // Both fields are comma-separated lists, so one row yields a key for every pair; a
                // channel code of "a,b" and a terminal source of "x" with scene "S" produce
                // "S_a_x" and "S_b_x".
                String[] channelCodes = channelCodeStr.split(",");
                String[] terminalSources = terminalSourceStr.split(",");
                String configCode = recommendTaskInfo.getConfigCode();
                Integer controlSet = recommendTaskInfo.getControlSet();
                Integer experimentalSet = recommendTaskInfo.getExperimentalSet();

                // One object is shared by all keys expanded from this row.
                RecommendTaskInfo abtestObj = new RecommendTaskInfo(taskCode, configCode, controlSet, experimentalSet);
                for (String channelCode : channelCodes) {
                    for (String terminalSource : terminalSources) {
                        String key = sceneCode + "_" + channelCode + "_" + terminalSource;
                        // When two rows expand to the same key, the row processed later replaces
                        // the earlier entry.
                        sceneNoTaskCodeTempMap.put(key, abtestObj);
                    }
                }
            }
        }
        // With no rows, the context gets an empty map, so lookups for that company return null.
        recommendCacheContext.sceneNoTaskCodeMap = sceneNoTaskCodeTempMap;
    }

    @Override
    public int getInterval() {
        return 10;
    }

    private static class RecommendCacheContext {
        Map<String, RecommendTaskInfo> sceneNoTaskCodeMap = new HashMap<>();
    }

    /**
     * Keyed by company id; each entry is replaced whole on reload rather than changed in place.
     */
    Map<Long, RecommendCacheContext> recommendCacheContexts = new ConcurrentHashMap<>();
}
