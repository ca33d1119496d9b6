/*
 * Does one-time startup work when the Spring context finishes refreshing. It logs the context's
 * display name on every refresh event, but only the first event goes on. That event loads
 * DBCacheManager first and then calls ConsumerManager.instance.init(). Each KafkaConsumer subclass
 * registers itself with ConsumerManager in its own constructor.
 */
package com.calvatro.horse.web.init;

import com.calvatro.horse.data.manager.DBCacheManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * 容器初始化完毕后需要做的事情
 */
@Component
public class ApplicationContextInitializedListener implements ApplicationListener<ContextRefreshedEvent> {
    static Logger logger = LoggerFactory.getLogger(ApplicationContextInitializedListener.class);

    private volatile AtomicBoolean isInit=new AtomicBoolean(false);
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        logger.info(event.getApplicationContext().getDisplayName()+" loaded !!!!!!!!!!!");
        // compareAndSet flips false to true atomically, so exactly one event runs the setup even
        // if two arrive on different threads. Every later event returns after the log line.
        if(!isInit.compareAndSet(false,true))
        {
            return;
        }
        // 初始化 DBCacheManager
        logger.info("ApplicationContextInitializedListener linster ApplictionContext Initialized");
        DBCacheManager.instance.init();
        logger.info("DBCacheManager init end ...........");

        // 初始化所有Consumer
        logger.info("ApplicationContextInitializedListener linster ApplictionContext Initialized");
        // Runs only after the cache has loaded, so consumers that start here can rely on
        // DBCacheManager already being initialised.
        ConsumerManager.instance.init();
        logger.info("ConsumerManager init end ...........");

    }
}
