/*
 * Keeps two registries: global caches as plain reload callbacks, and per-company services that
 * rebuild each company they have loaded. reload(type) looks a name up in both maps and reloadAll
 * walks both, so over JMX one cache or all of them can be refreshed by name.
 */
package com.calvatro.horse.data.manager;

import com.calvatro.horse.data.service.AbstractCompanyDBService;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database caches of the process, each named by its service's class simple name. Services
 * register themselves when built; init() loads them, publishes this manager over JMX and starts
 * the timer that reloads per-company caches when they are older than their interval.
 */
public class DBCacheManager implements DBCacheManagerMBean {
    private static final Logger log = LoggerFactory.getLogger(DBCacheManager.class);

    /**
     * Created eagerly, because AbstractCompanyDBService registers into it from its constructor and
     * so needs it to exist before any service is built.
     */
    public static final DBCacheManager instance = new DBCacheManager();

    /**
     * Maps type to its reload callback; registering the same type again replaces the earlier
     * callback.
     */
    private final Map<String, Runnable> globalCaches = new ConcurrentHashMap<>();
    private final Map<String, AbstractCompanyDBService> companyCaches = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;

    public void register(String type, Runnable reload) {
        globalCaches.put(type, reload);
    }

    /**
     * Keyed by simple class name, so of two service classes with the same simple name only the
     * later one is kept.
     */
    public void register(AbstractCompanyDBService service) {
        companyCaches.put(service.getClass().getSimpleName(), service);
    }

    /**
     * Because the method is synchronized and checks for an existing timer, a second call returns
     * at once. Caches are loaded before the timer starts, and a JMX failure is only logged.
     */
    public synchronized void init() {
        if (timer != null) {
            return;
        }
        reloadAll();
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName("com.calvatro.horse.data:type=DBCacheManager"));
        } catch (JMException e) {
            log.warn("DBCacheManager not published over JMX", e);
        }
        // The thread is a daemon, so it does not keep the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "db-cache-reload");
            thread.setDaemon(true);
            return thread;
        });
        // The first run comes one minute after init and each later run one minute after the
        // previous one ends; each service reloads only its expired companies.
        timer.scheduleWithFixedDelay(() -> {
            for (AbstractCompanyDBService service : companyCaches.values()) {
                service.reloadExpired(System.currentTimeMillis());
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void reloadAll() {
        globalCaches.keySet().forEach(this::reload);
        companyCaches.keySet().forEach(this::reload);
    }

    @Override
    public void reload(String type) {
        // Catching here lets reloadAll go on to the next name when one reload throws; a name found
        // in both maps runs both reloads.
        try {
            Runnable reload = globalCaches.get(type);
            if (reload != null) {
                reload.run();
            }
            AbstractCompanyDBService service = companyCaches.get(type);
            if (service != null) {
                service.reloadAll();
            }
        } catch (RuntimeException e) {
            log.error("reload of " + type + " failed", e);
        }
    }
}
