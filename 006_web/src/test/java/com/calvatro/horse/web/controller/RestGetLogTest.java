/*
 * Checks three kinds of reply from the log endpoint: a folder path gives a listing, a file path
 * gives its lines last first, and any path that does not lie inside the service's log folder gets
 * the refusal text back as the whole reply.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.LOGS;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * /getLogFile on the service's own log folder (logging.file.name).
 */
public class RestGetLogTest {

    @Test
    public void aLogFolderIsListedAndALogFileShownFromItsEnd() throws Exception {
        Files.writeString(LOGS.resolve("job.log"), "first\nsecond\nthird\n");

        String listing = post("/getLogFile", "path", LOGS.toString());
        // The check includes the spaces that follow job.log in the listing, not just the name.
        assertTrue(listing, listing.contains("web.log") && listing.contains("job.log    "));
        // the last lines, the newest first
        assertEquals("[third \n, second \n, first]", post("/getLogFile", "path", LOGS.resolve("job.log").toString()));
        // web.log is the service's own log, placed there by WebServer through logging.file.name,
        // and its startup lines mention WebApplication.
        assertTrue(post("/getLogFile", "path", LOGS.resolve("web.log").toString()).contains("WebApplication"));
        // lines in UTF-8 come back as written
        Files.writeString(LOGS.resolve("job-cn.log"), "任务开始\n任务结束\n");
        assertEquals("[任务结束 \n, 任务开始]", post("/getLogFile", "path", LOGS.resolve("job-cn.log").toString()));
    }

    @Test
    public void aPathOutsideALogFolderIsRefused() throws Exception {
        assertEquals("只能查看日志目录", post("/getLogFile", "path", "/etc/passwd"));
        // A path that begins with LOGS but climbs out through .. is refused as well.
        assertEquals("只能查看日志目录", post("/getLogFile", "path", LOGS + "/../../etc"));
        // a folder whose name only starts like logs
        assertEquals("只能查看日志目录", post("/getLogFile", "path", Files.createDirectories(LOGS.resolveSibling("logstash")).toString()));
    }
}
