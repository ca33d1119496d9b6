/*
 * MyBatis mapper that loads EnvConfig rows with one parameterless query.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.misc.EnvConfig;

import java.util.List;

public interface EnvConfigMapper {
    /**
     * 获取所有的集群配置
     */
    List<EnvConfig> queryAllConfigData();
}
