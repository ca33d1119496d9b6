/*
 * Starts a stub Insight server on the port of the configured insight.main.url, serving its sample
 * data plus 201 extra user time-line entries. Each test calls InsightService through the Spring
 * context and counts the rows written to the bi.insight_ tables. Every test starts from emptied
 * tables. The expected counts follow from the sample stores S1 and S2 and their devices.
 */
package com.calvatro.horse.data.service;

import static com.calvatro.horse.data.service.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.stubs.insight.InsightServer;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InsightServiceTest {
    /**
     * Suffixes of the bi.insight_ tables the service fills; each is emptied before every test, so
     * the counts see only that test's rows.
     */
    private static final String[] TABLES = {"store", "storage", "camera", "region", "line", "point", "user",
            "user_timeline", "sku_timeline", "storage_change_timeline"};
    private static InsightServer insight;

    @BeforeClass
    public static void startInsight() throws Exception {
        JSONObject data = InsightServer.sampleData();
        // 201 more visits of store S2 on 2024-05-01: the user time-line of S2 takes two pages of 200
        for (int i = 0; i < 201; i++) {
            // Entry i begins at 14:(i/60):(i%60), so i = 125 gives 14:02:05; the 201 start times
            // are all distinct and run from 14:00:00 to 14:03:20.
            String begin = String.format("2024-05-01 14:%02d:%02d", i / 60, i % 60);
            data.getJSONArray("user_timeline").add(new JSONObject().fluentPut("store_id", "S2").fluentPut("user_id", "u1")
                    .fluentPut("camera_id", 3).fluentPut("begin_time", begin).fluentPut("end_time", begin));
        }
        // Only the port is taken from the URL; the stub listens there, so the service reaches it
        // through its normal setting and logs in with the configured name and password.
        int port = URI.create(LocalConfigUtil.get("insight.main.url")).getPort();
        insight = new InsightServer(LocalConfigUtil.get("insight.login.name"), LocalConfigUtil.get("insight.login.password"), data).start(port);
    }

    @AfterClass
    public static void stopInsight() {
        // Stops the stub so its port is free once the class's tests are done.
        insight.stop();
    }

    @Before
    public void emptyTables() {
        for (String table : TABLES) {
            JDBC.update("DELETE FROM bi.insight_" + table);
        }
    }

    /**
     * Counts the rows of one insight table that match a SQL condition; "1 = 1" counts every row.
     */
    private static int count(String table, String where) {
        return JDBC.queryForObject("SELECT COUNT(*) FROM bi.insight_" + table + " WHERE " + where, Integer.class);
    }

    @Test
    public void processStaticDataSavesEachStoreWithItsDevices() {
        TestContext.SPRING.getBean(InsightService.class).processStaticData();

        assertEquals(2, count("store", "1 = 1"));
        // The stored service account list is text that holds each account id in quotes, so the
        // check looks for "sa1" with its quotes.
        assertTrue(JDBC.queryForObject("SELECT service_account_list FROM bi.insight_store WHERE store_id = 'S1'", String.class).contains("\"sa1\""));
        assertEquals(2, count("storage", "store_id = 'S1'"));
        assertEquals(1, count("storage", "store_id = 'S2' AND storage_code = 201"));
        assertEquals(2, count("camera", "store_id = 'S1'"));
        assertEquals(1, count("region", "store_id = 'S2' AND region_id = 21"));
        assertEquals(2, count("line", "1 = 1"));
        assertEquals(1, count("point", "store_id = 'S1'"));
    }

    @Test
    public void processLogDataSavesTheTimeLinesOfTheWindow() {
        // A one-day window that covers every entry dated 2024-05-01.
        TestContext.SPRING.getBean(InsightService.class).processLogData("2024-05-01 00:00:00", "2024-05-02 00:00:00");

        assertEquals(2, count("user_timeline", "store_id = 'S1'"));
        // 202 is the 201 entries added above plus one from the sample data, which takes more than
        // one page of 200 to fetch.
        assertEquals(202, count("user_timeline", "store_id = 'S2'"));
        assertEquals(1, count("user", "user_id = 'u1' AND age = 34"));
        assertEquals(2, count("user", "1 = 1"));
        assertEquals(1, count("sku_timeline", "store_id = 'S1' AND camera_id = 2 AND sku_id = 'cola' AND count = 12 AND begin_time = '2024-05-01 10:00:00'"));
        assertEquals(1, count("sku_timeline", "1 = 1"));
        assertEquals(1, count("storage_change_timeline", "store_id = 'S1' AND storage_code = 101 AND region_id = 11 AND change_count = 3"));
        assertEquals(1, count("storage_change_timeline", "store_id = 'S2' AND storage_code = 201 AND change_count = 5"));
    }

    @Test
    public void aTimeLineIsFilteredByCameraAndPaged() {
        InsightService service = TestContext.SPRING.getBean(InsightService.class);
        // Camera 2 narrows S1's two time-line entries down to one.
        assertEquals(1, service.getUserTimeLine("S1", 2, "2024-05-01 00:00:00", "2024-05-02 00:00:00", 200, 0).getData().getDetailList().size());
        // Page size 200 at offset 200 skips the first full page of S2's camera-3 entries, which
        // leaves 2.
        assertEquals(2, service.getUserTimeLine("S2", 3, "2024-05-01 00:00:00", "2024-05-02 00:00:00", 200, 200).getData().getDetailList().size());
        // haveNext is 0 because no entries follow this last page.
        assertEquals(0, service.getUserTimeLine("S2", 3, "2024-05-01 00:00:00", "2024-05-02 00:00:00", 200, 200).getData().getHaveNext());
    }
}
