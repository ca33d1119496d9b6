/*
 * Rebuilds the user profile index for one environment under a fresh timestamped name and moves the
 * environment's alias onto it. Calls must run in order. createIndex names and creates the index
 * and remembers that name, updateAlias points the alias at the remembered name, and
 * closeAndDeleteOldIndex then passes the alias to ESRestService for cleanup.
 */
package com.calvatro.horse.api.search;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserProfileIndexService {
    /**
     * Changing this shared prefix changes the alias for every instance and for the static
     * getIndexAlias.
     */
    public static String indexNamePrefix = "user_profile"; //对应 index alias
    public static String indexType_user = "user";
    public static String indexType_gu = "gu";

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Null until createIndex runs, so updateAlias must come after it.
     */
    private String indexName;
    private String env;
    private String adminUrl;

    public UserProfileIndexService(String adminUrl, String env) {
        this.adminUrl = adminUrl;
        this.env = env;
    }

    /**
     * 创建索引
     * @param mapping
     * @throws Exception
     */
    public void createIndex(String mapping) throws Exception {
        String index_start_time = simpleDateFormat.format(new Date());
        // With env "prod", the name becomes user_profile_prod_ followed by the formatted time,
        // such as year-month-day_hour-minute-second.
        indexName = getIndexAlias() + "_" +  index_start_time;
        ESRestService.createIndex(adminUrl, indexName, mapping);
    }

    public void updateAlias() throws Exception {
        ESRestService.updateAlias(adminUrl, indexName, getIndexAlias());
    }

    public void closeAndDeleteOldIndex() throws Exception {
        ESRestService.closeAndDeleteOldIndex(adminUrl, getIndexAlias());
    }

    public String getIndexAlias() { return indexNamePrefix + "_" + env; }

    /**
     * Gives the same string as the instance method without needing a service object.
     */
    public static String getIndexAlias(String env) { return indexNamePrefix + "_" + env; }

    public String getIndexName() {return indexName;}

}
