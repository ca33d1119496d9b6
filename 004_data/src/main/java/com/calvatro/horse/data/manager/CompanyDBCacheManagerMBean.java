/*
 * Declares four reload operations. They take no argument, a company id, a key prefix with a
 * company id, or a key prefix with a company id list and a task type.
 */
package com.calvatro.horse.data.manager;

import java.util.List;

public interface CompanyDBCacheManagerMBean {

	void reloadAll();

	void reload(Long companyId);

	void reload(String cacheKeyPrefix,Long companyId);

	void reload(String cacheKeyPrefix,List<Long> companyIds, Long taskType);


}
