package com.calvatro.horse.store.hdfs;

import com.calvatro.horse.common.util.LocalConfigUtil;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File operations of the jobs and the web service on the Hadoop FileSystem API. Model and jar folders hold one child
 * folder per run, so "latest" is the child changed last (by name when two were changed at the same time).
 */
public class HDFSUtil {

    private static final String JAR_ROOT = "/user/mapred/spark-lib/horse-core/";

    private static HDFSUtil instance;

    private final FileSystem fs;

    /**
     * The file system at hdfsUri (e.g. hdfs://host:8020 or file:///); null gives Hadoop's default file system.
     */
    public HDFSUtil(String hdfsUri) {
        try {
            Configuration conf = new Configuration();
            fs = hdfsUri == null ? FileSystem.get(conf) : FileSystem.get(URI.create(hdfsUri), conf);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file system of the fs.defaultFS setting (LocalConfigUtil), else Hadoop's default.
     */
    public static synchronized HDFSUtil getInstance() {
        if (instance == null) {
            instance = new HDFSUtil(LocalConfigUtil.get("fs.defaultFS"));
        }
        return instance;
    }

    public static boolean isExists(String path) {
        try {
            return getInstance().fs.exists(new Path(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileSystem getFileSystem() {
        return fs;
    }

    /**
     * Deletes a file or a folder with everything in it; a missing path is left alone.
     */
    public void deletePath(String path) {
        try {
            fs.delete(new Path(path), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Keeps the newest keepNum children of the folder and deletes the others.
     */
    public void deleteChildrenPath(String path, int keepNum) {
        FileStatus[] children = childrenNewestFirst(path);
        for (int i = keepNum; i < children.length; i++) {
            try {
                fs.delete(children[i].getPath(), true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The name of the newest child of the folder, or null when the folder is missing or empty.
     */
    public String getLastestChildrenPathName(String path) {
        FileStatus[] children = childrenNewestFirst(path);
        return children.length == 0 ? null : children[0].getPath().getName();
    }

    /**
     * The newest upload folder of the env's jars (see the web service's uploadJars), or null when there is none.
     */
    public Path getLatestJarPath(String env) {
        FileStatus[] children = childrenNewestFirst(JAR_ROOT + env);
        return children.length == 0 ? null : children[0].getPath();
    }

    public String readFile(Path path) {
        try (InputStream in = fs.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void copyFromLocal(boolean delSrc, String src, String dst) {
        try {
            fs.copyFromLocalFile(delSrc, new Path(src), new Path(dst));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FileStatus[] childrenNewestFirst(String path) {
        try {
            Path dir = new Path(path);
            if (!fs.exists(dir)) {
                return new FileStatus[0];
            }
            FileStatus[] children = fs.listStatus(dir);
            Arrays.sort(children, Comparator.comparingLong(FileStatus::getModificationTime)
                    .thenComparing(s -> s.getPath().getName()).reversed());
            return children;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
