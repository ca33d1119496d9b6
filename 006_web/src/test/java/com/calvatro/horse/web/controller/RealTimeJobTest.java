package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.LocalYarn.YARN;
import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * /spark/submitRealTimeJob.do: RealTimeJobScheduler submits the order and behavior streaming jobs to YARN (env
 * real_time, without waiting for them), and a second call kills the running ones of the same names before it
 * submits them again. The streams are stopped at the end.
 */
public class RealTimeJobTest {
    private static final EnumSet<YarnApplicationState> LIVE = EnumSet.of(YarnApplicationState.ACCEPTED, YarnApplicationState.RUNNING);

    private static List<ApplicationReport> streams(EnumSet<YarnApplicationState> states) throws Exception {
        return YARN.getApplications(states).stream().filter(app -> app.getName().startsWith("RealTime_")).collect(Collectors.toList());
    }

    /** The streaming applications in one of the states, once both are (within two minutes). */
    private static List<ApplicationReport> awaitStreams(EnumSet<YarnApplicationState> states) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        List<ApplicationReport> found = streams(states);
        while (found.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            found = streams(states);
        }
        return found;
    }

    @Test
    public void submitRealTimeJobStartsBothStreamsAndRestartsThemOnTheNextCall() throws Exception {
        LocalYarn.start();
        JDBC.update("DELETE FROM bi.env_config WHERE env = 'real_time' AND config_key = 'spark_params'");
        JDBC.update("INSERT INTO bi.env_config (env, config_key, config_value) VALUES ('real_time', 'spark_params', ?)",
                "driverMemory=512m|executorMemory=512m|executorNum=1");
        post("/spark/reloadEnvConfig.do");
        post("/spark/uploadJars.do", "env", "real_time");

        assertEquals("success", post("/spark/submitRealTimeJob.do"));
        // both drivers up
        List<ApplicationReport> first = awaitStreams(EnumSet.of(YarnApplicationState.RUNNING));
        assertEquals(List.of("BehaviorRealTimeStreaming", "OrderRealTimeStreaming"),
                first.stream().map(app -> app.getName().replaceAll(".*_", "")).sorted().collect(Collectors.toList()));

        assertEquals("success", post("/spark/submitRealTimeJob.do"));
        for (ApplicationReport app : first) {
            assertEquals(app.getName(), YarnApplicationState.KILLED, YARN.getApplicationReport(app.getApplicationId()).getYarnApplicationState());
        }
        List<ApplicationReport> second = awaitStreams(LIVE);
        assertEquals(2, second.size());
        assertTrue(second.stream().noneMatch(app -> first.stream().anyMatch(old -> old.getApplicationId().equals(app.getApplicationId()))));
    }

    @AfterClass
    public static void stopStreams() throws Exception {
        for (ApplicationReport app : streams(LIVE)) {
            YARN.killApplication(app.getApplicationId());
        }
    }
}
