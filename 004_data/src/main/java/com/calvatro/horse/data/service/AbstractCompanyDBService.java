package com.calvatro.horse.data.service;

import com.calvatro.horse.data.manager.DBCacheManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache built per company. reload(companyId) builds one company's cache through tryReload;
 * the DBCacheManager timer then reloads every company seen before once its cache is
 * getInterval() minutes old. A failed load keeps the previous cache and is tried again on the
 * next tick.
 */
public abstract class AbstractCompanyDBService {
    private static final Logger log = LoggerFactory.getLogger(AbstractCompanyDBService.class);

    /** companyId -> time of its last good load (0 while none has succeeded) */
    private final Map<Long, Long> loadTimes = new ConcurrentHashMap<>();

    protected AbstractCompanyDBService() {
        DBCacheManager.instance.register(this);
    }

    protected abstract void tryReload(Long companyId) throws Exception;

    /** Minutes a company's cache is kept before the timer reloads it. */
    public abstract int getInterval();

    public boolean reload(Long companyId) {
        try {
            tryReload(companyId);
            loadTimes.put(companyId, System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            loadTimes.putIfAbsent(companyId, 0L);
            log.error(getClass().getSimpleName() + " reload of company " + companyId + " failed", e);
            return false;
        }
    }

    /** Reloads every company seen before. */
    public void reloadAll() {
        for (Long companyId : loadTimes.keySet()) {
            reload(companyId);
        }
    }

    /** Reloads the companies whose last good load is getInterval() minutes or more before now. */
    public void reloadExpired(long now) {
        long maxAge = TimeUnit.MINUTES.toMillis(getInterval());
        for (Map.Entry<Long, Long> entry : loadTimes.entrySet()) {
            if (now - entry.getValue() >= maxAge) {
                reload(entry.getKey());
            }
        }
    }
}
