/*
 * Seeds search.recommend_task with one live task and one deleted task for one company. The list
 * query reads the table straight away. Key lookups answer only after a reload has built that
 * company's cache.
 */
package com.calvatro.horse.data.service;

import static com.calvatro.horse.data.service.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.model.recommend.RecommendTaskInfo;

import java.util.List;

import org.junit.Test;

public class RecommendTaskServiceTest {
    private static final long COMPANY = 9001L;

    @Test
    public void listsTheTasksAndAnswersKeysFromTheReloadedCache() {
        // Removes this company's rows from earlier runs, so the list holds exactly the rows
        // inserted here.
        JDBC.update("DELETE FROM search.recommend_task WHERE company_id = ?", COMPANY);
        String insert = "INSERT INTO search.recommend_task (company_id, task_code, scene_code, channel_code, terminal_source, config_code, control_set, experimental_set, is_deleted)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Channels and terminals are comma lists; a key joins the scene with one channel and one
        // terminal, and the asserts below find t1 under home_app_ios, home_mini_android and
        // home_mini_ios.
        JDBC.update(insert, COMPANY, "t1", "home", "app,mini", "ios,android", "c1", 10, 90, 0);
        // is_deleted is 1, so the list skips this row and no key finds it.
        JDBC.update(insert, COMPANY, "t2", "cart", "app", "ios", "c2", 50, 50, 1);
        RecommendTaskService service = TestContext.SPRING.getBean(RecommendTaskService.class);

        List<RecommendTaskInfo> tasks = service.queryRecommendTaskInfoList(COMPANY);
        assertEquals(1, tasks.size());
        assertEquals("app,mini", tasks.get(0).getChannelCode());
        // No reload has run for this company yet, so the key lookup has nothing to answer from.
        assertNull(service.queryTaskCode("home_app_ios", COMPANY));

        // reload is reached through the abstract base class that the bean extends; it returns true
        // when the load succeeded.
        assertTrue(((AbstractCompanyDBService) service).reload(COMPANY));
        assertEquals("t1", service.queryTaskCode("home_app_ios", COMPANY));
        assertEquals("t1", service.queryTaskCode("home_mini_android", COMPANY));
        RecommendTaskInfo info = service.queryRecommendTaskInfo("home_mini_ios", COMPANY);
        assertEquals("c1", info.getConfigCode());
        assertEquals(Integer.valueOf(10), info.getControlSet());
        assertEquals(Integer.valueOf(90), info.getExperimentalSet());
        assertNull(service.queryTaskCode("cart_app_ios", COMPANY));
        // The cache is per company, so the same key under another company finds nothing.
        assertNull(service.queryTaskCode("home_app_ios", COMPANY + 1));
    }
}
