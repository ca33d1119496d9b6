/*
 * Drives a counting subclass of AbstractCompanyDBService to check when loads happen. A company's
 * cache is reloaded once it is the interval old. A failed load is retried on the next
 * reloadExpired. DBCacheManager reaches every company the service has loaded, by the service's
 * cache name.
 */
package com.calvatro.horse.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvatro.horse.data.manager.DBCacheManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AbstractCompanyDBServiceTest {

    /**
     * Counts loads per company instead of touching a database; setting failing makes tryReload
     * throw, which simulates a failed load.
     */
    static class CountingService extends AbstractCompanyDBService {
        final Map<Long, Integer> loads = new HashMap<>();
        boolean failing;

        @Override
        protected void tryReload(Long companyId) throws Exception {
            if (failing) {
                throw new Exception("database down");
            }
            loads.merge(companyId, 1, Integer::sum);
        }

        @Override
        public int getInterval() {
            // The offsets below put this in minutes: nothing reloads at 9 minutes, and a reload
            // happens at 10.
            return 10;
        }
    }

    @Test
    public void reloadsACompanyOnceItsCacheIsIntervalOld() {
        CountingService service = new CountingService();
        long start = System.currentTimeMillis();
        service.reload(1L);
        // Nine minutes after start is under the interval, so the count stays at 1.
        service.reloadExpired(start + TimeUnit.MINUTES.toMillis(9));
        assertEquals(1, (int) service.loads.get(1L));
        // Measured from now rather than from start, so the gap is at least ten minutes even if the
        // first reload ran late.
        service.reloadExpired(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10));
        assertEquals(2, (int) service.loads.get(1L));
        assertEquals(1, service.loads.size());
    }

    @Test
    public void aFailedLoadIsTriedAgainOnTheNextTick() {
        CountingService service = new CountingService();
        service.failing = true;
        // The failed load returns false and leaves company 2 due, so a reloadExpired at the
        // current time already loads it.
        assertFalse(service.reload(2L));
        service.failing = false;
        service.reloadExpired(System.currentTimeMillis());
        assertEquals(1, (int) service.loads.get(2L));
    }

    @Test
    public void theManagerReloadsEveryCompanySeenByCacheName() {
        CountingService service = new CountingService();
        service.reload(3L);
        service.reload(4L);
        // The nested class's simple name, CountingService, is the name the manager finds the
        // service under.
        DBCacheManager.instance.reload("CountingService");
        assertEquals(2, (int) service.loads.get(3L));
        assertEquals(2, (int) service.loads.get(4L));
    }
}
