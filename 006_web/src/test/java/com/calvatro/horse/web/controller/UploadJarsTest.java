/*
 * Seeds three old dated folders under the env's jar root, calls the upload endpoint, and checks
 * which folders remain and what the new one holds. The folder names sort in date order, so the
 * test takes the third sorted name as the folder the upload made. That folder must hold only .jar
 * files, among them the job classes and Spark's YARN support.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.LocalYarn.FS;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * /spark/uploadJars.do copies the service's jars to a new dated folder of the env under
 * /user/mapred/spark-lib/horse-core (the jobs' spark.yarn.jars) and keeps the three newest folders.
 */
public class UploadJarsTest {
    private static final String ENV = "webjars";
    private static final Path ROOT = new Path("/user/mapred/spark-lib/horse-core/" + ENV);

    @Test
    public void uploadJarsAddsAFolderAndKeepsTheThreeNewest() throws Exception {
        LocalYarn.start();
        // Starts from an empty root, so only the seeded folders and the new one are counted.
        FS.delete(ROOT, true);
        long day = 24 * 3600 * 1000L;
        for (int i = 1; i <= 3; i++) {
            Path old = new Path(ROOT, "2020-01-0" + i + "_00-00-00");
            FS.mkdirs(old);
            // Modification times are set by hand: i=1 gets nine days back, i=2 eight and i=3
            // seven, so the _01 folder is the oldest by time as well as by name. The -1 leaves the
            // access time unchanged.
            FS.setTimes(old, System.currentTimeMillis() - (10 - i) * day, -1);
        }

        String reply = post("/spark/uploadJars.do", "env", ENV);
        assertEquals(reply, "success", JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString());

        // The names are sorted so the order does not depend on how listStatus returns them.
        List<String> kept = Arrays.stream(FS.listStatus(ROOT)).map(folder -> folder.getPath().getName()).sorted().collect(Collectors.toList());
        assertEquals(kept.toString(), 3, kept.size());
        // Four folders existed after the upload, and the oldest by time, the _01 one, is the one
        // removed.
        assertEquals(List.of("2020-01-02_00-00-00", "2020-01-03_00-00-00"), kept.subList(0, 2));
        List<String> jars = Arrays.stream(FS.listStatus(new Path(ROOT, kept.get(2)))).map(FileStatus::getPath).map(Path::getName)
                .collect(Collectors.toList());
        // the jobs' classes and Spark's YARN support among them, no folder of classes
        assertTrue(jars.toString(), jars.stream().anyMatch(jar -> jar.startsWith("horse-spark-")));
        assertTrue(jars.toString(), jars.stream().anyMatch(jar -> jar.startsWith("spark-yarn_")));
        assertFalse(jars.toString(), jars.stream().anyMatch(jar -> !jar.endsWith(".jar")));
    }
}
