/*
 * For a given date, walks every Hive table listed by HiveUtil and reads its partition columns on a
 * single-thread pool. It waits for all tables, then replaces that date's rows through
 * ClusterInnerMapper. Per-table failures are logged and skipped. A failure listing tables or in
 * the mapper calls is logged and swallowed, so the caller never sees an exception.
 */
package com.calvatro.horse.web.hive;

import com.calvatro.horse.data.dao.clusterinner.ClusterInnerMapper;
import com.calvatro.horse.store.hive.HiveUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HiveAnalyzeTable {
    Logger logger = LoggerFactory.getLogger(HiveAnalyzeTable.class);

    /**
     * One static thread shared by all instances, so tables are handled one at a time in submission
     * order.
     */
    static ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(1);

    @Autowired
    ClusterInnerMapper clusterInnerMapper;

    /**
     * 遍历所有表后刷新当日的 Hive 表信息
     */
    public void analyzerALLTable(String dataDt) {
        // Final so each anonymous task can use the shared instance.
        final HiveUtil hiveUtil = HiveUtil.getInstance();
        try {
            List<String> allTables = hiveUtil.getAllTables();
            if (CollectionUtils.isNotEmpty(allTables)) {
                List<Future> futures = new ArrayList<Future>(allTables.size());
                for (final String table : allTables) {
                    futures.add(threadPoolExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The returned columns are discarded; an exception from this call
                                // is logged by the outer catch for that table only.
                                hiveUtil.getPartitionColumns(table);

                                try {

                                    logger.info("before ANALYZE_TABLE " + table);
                                    logger.info("after ANALYZE_TABLE " + table);


                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }));
                }
                // Waiting on every future ensures the mapper step below runs only after all tables
                // are handled.
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
            // Delete then insert lets a rerun for the same dataDt replace its rows rather than add
            // to them. This also runs when the table list is empty.
            clusterInnerMapper.deleteBiHiveTableInfo(dataDt);
            clusterInnerMapper.insertBiHiveTableInfo(dataDt);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
