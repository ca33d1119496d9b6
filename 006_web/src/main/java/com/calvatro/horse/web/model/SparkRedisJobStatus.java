package com.calvatro.horse.web.model;

/**
 * An import job that also writes to a Redis server (url, port, password); its JDBC source, when
 * given, travels in the import params.
 */
public class SparkRedisJobStatus extends SparkImportJobStatus {
    private String redisUrl;
    private String redisPort;
    private String redisPassword;

    public SparkRedisJobStatus() {}

    public SparkRedisJobStatus(String env) {
        super(env);
    }

    public String getRedisUrl() {
        return redisUrl;
    }

    public void setRedisUrl(String redisUrl) {
        this.redisUrl = redisUrl;
    }

    public String getRedisPort() {
        return redisPort;
    }

    public void setRedisPort(String redisPort) {
        this.redisPort = redisPort;
    }

    public String getRedisPassword() {
        return redisPassword;
    }

    public void setRedisPassword(String redisPassword) {
        this.redisPassword = redisPassword;
    }
}
