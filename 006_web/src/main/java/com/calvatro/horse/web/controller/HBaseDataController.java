/*
 * Serves HTTP endpoints that read, decode, delete and write rows in HBase tables reached through a
 * ZooKeeper address from local config. Each handler gets a store from HBaseStoreManager. Readers
 * then either fetch listed row keys or open a scanner over a start/stop key range, take one batch
 * from it and close it in a finally block. The data-quality handlers fix the table to the quality
 * result or miss-record table and build scan ranges from job, batch, field, rule or date values.
 * The save handlers write the request's rows and report failed writes to the core service through
 * sendQualityJobMessage, which looks up the core URL per environment; the quality-result save also
 * reports successful writes.
 */
package com.calvatro.horse.web.controller;

import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.dataQuality.QualityJobMessage;
import com.calvatro.horse.spark.common.TableNameContants;
import com.calvatro.horse.spark.hbase.DataQualityHBaseRequest;
import com.calvatro.horse.spark.hbase.DataQualityHBaseWriteRequest;
import com.calvatro.horse.spark.hbase.DataQualityMissRecordHBaseRequest;
import com.calvatro.horse.spark.hbase.HBaseReadRequest;
import com.calvatro.horse.store.hbasestore.HBaseRecord;
import com.calvatro.horse.store.hbasestore.HBaseRecordScanner;
import com.calvatro.horse.store.hbasestore.HBaseStore;
import com.calvatro.horse.store.hbasestore.HBaseStoreManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/hbase")
public class HBaseDataController {


    /**
     * Both table names are resolved once, when the class loads, and every data-quality handler
     * uses them instead of a table named in the request.
     */
    public static final String DATA_QUALITY_MISS_RECORD_TABLE = TableNameContants.DATA_QUALITY_MISS_RECORD();
    public static final String DATA_QUALITY_TABLE = TableNameContants.DATA_QUALITY();

    @Autowired
    EnvConfigService envConfigService;

    /**
     * Returns raw records from any table named in the request, serialized by Spring as the
     * response body.
     */
    @RequestMapping("/queryHBaseData.do")
    @ResponseBody
    public List<HBaseRecord> queryHBaseData(@ModelAttribute HBaseReadRequest hbaseReadRequest) throws Exception {

        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);

        HBaseStore hBaseStore = hBaseStoreManager.getStore(hbaseReadRequest.getTableName());

        // Listed row keys take precedence: when the list is non-empty, the start and stop rows are
        // ignored.
        List<String> keys = hbaseReadRequest.getRowKeys();
        if (CollectionUtils.isNotEmpty(keys)) {
            return hBaseStore.get(keys);
        }
        String startKey = hbaseReadRequest.getStartRow();
        String endKey = hbaseReadRequest.getStopRow();
        // The scanner starts as null so the finally block can tell whether getHBaseScanner
        // succeeded. It closes the scanner even when next throws.
        HBaseRecordScanner hBaseRecordScanner = null;
        List<HBaseRecord> hBaseRecords = new ArrayList<HBaseRecord>();
        try {
            hBaseRecordScanner = hBaseStore.getHBaseScanner(startKey, endKey);
            // Only one next call is made, so the result is the first batch of the range as sized
            // by getBatchNum, not the whole range.
            hBaseRecords = hBaseRecordScanner.next(hbaseReadRequest.getBatchNum());
        } finally {
            if (hBaseRecordScanner != null) {
                hBaseRecordScanner.close();
            }
        }
        return hBaseRecords;
    }

    /**
     * Like the raw query, but each record is mapped onto the named class with toJavaBean and the
     * list is returned as a JSON string.
     */
    @RequestMapping("/queryHBaseDataToBean.do")
    @ResponseBody
    public String queryHBaseData(@ModelAttribute HBaseReadRequest hbaseReadRequest,@RequestParam(required = true) String className) throws Exception {
        // only the service's data classes (its model packages) are built from stored columns
        if (!className.matches("com\\.calvatro\\.horse\\.(\\w+\\.)*model\\.[\\w.$]+")) {
            throw new IllegalArgumentException("not a model class of the service: " + className);
        }

        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);
        HBaseStore hBaseStore = hBaseStoreManager.getStore(hbaseReadRequest.getTableName());
        List<String> keys = hbaseReadRequest.getRowKeys();
        List<HBaseRecord> hBaseRecords = new ArrayList<HBaseRecord>();
        if (CollectionUtils.isNotEmpty(keys)) {
            hBaseRecords = hBaseStore.get(keys);
        }else{
            String startKey = hbaseReadRequest.getStartRow();
            String endKey = hbaseReadRequest.getStopRow();
            HBaseRecordScanner hBaseRecordScanner = null;
            try {
                hBaseRecordScanner = hBaseStore.getHBaseScanner(startKey, endKey);
                hBaseRecords = hBaseRecordScanner.next(hbaseReadRequest.getBatchNum());
            } finally {
                if (hBaseRecordScanner != null) {
                    hBaseRecordScanner.close();
                }
            }
        }
        List<Object> objects = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(hBaseRecords)) {
            for (HBaseRecord hBaseRecord : hBaseRecords) {
                // The class is resolved again for each record. An unknown name that still passes
                // the pattern surfaces here as ClassNotFoundException, and only when at least one
                // record was read.
                objects.add(hBaseRecord.toJavaBean(Class.forName(className)));
            }
        }
        // An empty or absent result serializes as an empty JSON array.
        return GsonUtil.getInstance().toJson(objects);
    }

    /**
     * Prints the qualifiers of column family "f" whose names contain columnNamePrefix, one "name :
     * value" line each, with values decoded by columnType.
     */
    @RequestMapping("/queryHBaseColumnData.do")
    @ResponseBody
    public String queryHBaseColumnData(@ModelAttribute HBaseReadRequest hbaseReadRequest,@RequestParam(required = true) String columnNamePrefix, @RequestParam(required = true) String columnType) throws Exception {

        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);
        HBaseStore hBaseStore = hBaseStoreManager.getStore(hbaseReadRequest.getTableName());
        List<String> keys = hbaseReadRequest.getRowKeys();
        List<HBaseRecord> hBaseRecords = new ArrayList<HBaseRecord>();
        if (CollectionUtils.isNotEmpty(keys)) {
            hBaseRecords = hBaseStore.get(keys);
        }else{
            String startKey = hbaseReadRequest.getStartRow();
            String endKey = hbaseReadRequest.getStopRow();
            HBaseRecordScanner hBaseRecordScanner = null;
            try {
                hBaseRecordScanner = hBaseStore.getHBaseScanner(startKey, endKey);
                hBaseRecords = hBaseRecordScanner.next(hbaseReadRequest.getBatchNum());
            } finally {
                if (hBaseRecordScanner != null) {
                    hBaseRecordScanner.close();
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        if(CollectionUtils.isNotEmpty(hBaseRecords)) {
            for (HBaseRecord hBaseRecord : hBaseRecords) {
                // Records that have no "f" family are skipped, so they add nothing to the text.
                Map<String, byte[]> datas = hBaseRecord.getQualifierDatas().get("f");
                if (datas == null) {
                    continue;
                }
                for(Map.Entry<String, byte[]> entry : datas.entrySet()){
                    // The prefix is matched anywhere in the qualifier name, not only at its start.
                    // For example, "cnt" matches both "cnt_a" and "x_cnt".
                    if(entry.getKey().contains(columnNamePrefix)){
                        sb.append(entry.getKey()+" : ");
                        // int, long, double and float decode the stored bytes as that binary type.
                        // Any other columnType, including a misspelled one, falls back to decoding
                        // the bytes as a string.
                        if(columnType.equals("int")){
                            sb.append(Bytes.toInt(entry.getValue()));
                        }else if (columnType.equals("long")){
                            sb.append(Bytes.toLong(entry.getValue()));
                        }else if (columnType.equals("double")){
                            sb.append(Bytes.toDouble(entry.getValue()));
                        }else if (columnType.equals("float")){
                            sb.append(Bytes.toFloat(entry.getValue()));
                        }else{
                            sb.append(Bytes.toString(entry.getValue()));
                        }
                        sb.append("\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Scans the miss-record table for one job, batch, field and rule, and returns the records with
     * duplicate row keys removed.
     */
    @RequestMapping("/dataQualityMissRecord.do")
    @ResponseBody
    public List<HBaseRecord> dataQualityMissRecord(@ModelAttribute DataQualityMissRecordHBaseRequest dataQualityMissRecordHBaseRequest) throws Exception {
        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);

        HBaseStore hBaseStore = hBaseStoreManager.getStore(DATA_QUALITY_MISS_RECORD_TABLE);

        Long qualityJobId = dataQualityMissRecordHBaseRequest.getDataQualityJobId();
        String qualityBatchId = dataQualityMissRecordHBaseRequest.getDataQualityBatchId();
        String ruleTypeId = dataQualityMissRecordHBaseRequest.getRuleTypeId();
        String field = dataQualityMissRecordHBaseRequest.getField();
        // The key is laid out as prefix, job id, batch id, field and rule type joined by "_". For
        // example, prefix "p", job 7, batch "b1", field "age" and rule "3" give "p7_b1_age_3". A
        // null part is concatenated as the text "null".
        String startKey = dataQualityMissRecordHBaseRequest.getRowKeyPrefix() + qualityJobId + "_" + qualityBatchId + "_" + field + "_" + ruleTypeId;
        // The stop key is the start key plus "~", which sorts after digits, letters and "_" in
        // byte order. The range therefore takes in keys that extend the start key with such
        // characters.
        String endKey = dataQualityMissRecordHBaseRequest.getRowKeyPrefix() + qualityJobId + "_" + qualityBatchId + "_" + field + "_" + ruleTypeId + "~";
        HBaseRecordScanner hBaseRecordScanner = null;
        List<HBaseRecord> hBaseRecords = new ArrayList<HBaseRecord>();
        try {
            hBaseRecordScanner = hBaseStore.getHBaseScanner(startKey, endKey);
            hBaseRecords = hBaseRecordScanner.next(dataQualityMissRecordHBaseRequest.getBatchNum());
        } finally {
            if (hBaseRecordScanner != null) {
                hBaseRecordScanner.close();
            }
        }
        //fiter the same row
        hBaseRecords = hBaseRecords.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<HBaseRecord>(Comparator.comparing(o -> o.getKey()))), ArrayList::new)
        );

        // The TreeSet keyed by row key keeps the first record seen for each key, so the list comes
        // back sorted by row key with one record per key.
        return hBaseRecords;
    }

    /**
     * Scans the quality result table by date range, optionally narrowed to one job, and keeps only
     * the newest record for each row key.
     */
    @RequestMapping("/dataQualityResult.do")
    @ResponseBody
    public List<HBaseRecord> dataQualityResult(@ModelAttribute DataQualityHBaseRequest dataQualityHBaseRequest) throws Exception {
        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);

        HBaseStore hBaseStore = hBaseStoreManager.getStore(DATA_QUALITY_TABLE);
        String startKey = "";
        String endKey = "";
        // Without a job id the key is prefix plus date, for example "p20240101" to "p20240131~".
        // With job 7 it becomes "p7_20240101" to "p7_20240131~". The dates are used as written, so
        // they must share the stored key format for the range to line up.
        if (null == dataQualityHBaseRequest.getDataQualityJobId()) {
            startKey = dataQualityHBaseRequest.getRowKeyPrefix() + dataQualityHBaseRequest.getStartDate();
            endKey = dataQualityHBaseRequest.getRowKeyPrefix() + dataQualityHBaseRequest.getEndDate() + "~";
        } else {
            startKey = dataQualityHBaseRequest.getRowKeyPrefix() + dataQualityHBaseRequest.getDataQualityJobId() + "_" + dataQualityHBaseRequest.getStartDate();
            endKey = dataQualityHBaseRequest.getRowKeyPrefix() + dataQualityHBaseRequest.getDataQualityJobId() + "_" + dataQualityHBaseRequest.getEndDate() + "~";
        }
        HBaseRecordScanner hBaseRecordScanner = null;
        List<HBaseRecord> hBaseRecords = new ArrayList<HBaseRecord>();
        try {
            hBaseRecordScanner = hBaseStore.getHBaseScanner(startKey, endKey);
            hBaseRecords = hBaseRecordScanner.next(dataQualityHBaseRequest.getBatchNum());
        } finally {
            if (hBaseRecordScanner != null) {
                hBaseRecordScanner.close();
            }
        }
        // The negated compareTo sorts by timestamp, newest first. The TreeSet then keeps the first
        // record per key, which is the newest. For example, timestamps 5 and 9 under key "k" leave
        // the one with 9, and the final list is ordered by row key.
        hBaseRecords = hBaseRecords.stream().sorted((o1,o2) -> - o1.getTimestamp().compareTo(o2.getTimestamp())).
                collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<HBaseRecord>(Comparator.comparing(o -> o.getKey()))), ArrayList::new)
        );

        return hBaseRecords;
    }

    /**
     * Fetches exact row keys from the quality result table, whatever table the request names.
     */
    @RequestMapping("/dataQualityResultRowKeys.do")
    @ResponseBody
    public List<HBaseRecord> dataQualityResultRowKeys(@ModelAttribute HBaseReadRequest hbaseReadRequest) throws Exception {
        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);
        HBaseStore hBaseStore = hBaseStoreManager.getStore(DATA_QUALITY_TABLE);

        List<String> keys = hbaseReadRequest.getRowKeys();

        return hBaseStore.get(keys);
    }

    @RequestMapping("/deleteDataQualityResult.do")
    @ResponseBody
    public String deleteDataQualityResult(@ModelAttribute HBaseReadRequest hbaseReadRequest) throws Exception {
        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);

        HBaseStore hBaseStore = hBaseStoreManager.getStore(DATA_QUALITY_TABLE);
        String jobStatus;
        List<String> keys = hbaseReadRequest.getRowKeys();
        try {
            hBaseStore.remove(keys);
            jobStatus = "success";
        } catch (Exception e){
            jobStatus = "failed";
        }
        return jobStatus;
    }

    
    /**
     * Writes quality rows, then reports status 0 to the core service if the put threw, or status 1
     * if it succeeded. If the report call itself throws, the exception propagates and no "failed"
     * or "success" text is returned.
     */
    @RequestMapping("/saveDataQualityResult.do")
    @ResponseBody
    public String saveDataQualityResult(@RequestBody DataQualityHBaseWriteRequest hBaseWriteRequest) throws Exception {
    	String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);
        HBaseStore qualityResultHBaseStore = hBaseStoreManager.getStore(DATA_QUALITY_TABLE);
    	try{
    		// The report is sent only after put returns or fails, so the status reflects the
    		// write's outcome.
    		qualityResultHBaseStore.put(hBaseWriteRequest.getQualityData());
    	} catch (Exception e){
    		sendQualityJobMessage(hBaseWriteRequest.getDataQualityJobName(),
    				hBaseWriteRequest.getDataQualityBatchId(),
    				hBaseWriteRequest.getDataQualityJobId(),
    				0,
    				hBaseWriteRequest.getJobType(),
    				hBaseWriteRequest.getStartTime(),
    				hBaseWriteRequest.getEndTime(),
    				hBaseWriteRequest.getEnv(),
    				hBaseWriteRequest.getCompanyId());
    		return "failed";
    	}
    	sendQualityJobMessage(hBaseWriteRequest.getDataQualityJobName(),
                hBaseWriteRequest.getDataQualityBatchId(),
                hBaseWriteRequest.getDataQualityJobId(),
                1,
                hBaseWriteRequest.getJobType(),
                hBaseWriteRequest.getStartTime(),
                hBaseWriteRequest.getEndTime(),
                hBaseWriteRequest.getEnv(),
                hBaseWriteRequest.getCompanyId());
    	return "success";
    }

    /**
     * Writes miss records to the miss-record table. Only a failed put sends a status message (0);
     * success returns "success" without notifying the core service.
     */
    @RequestMapping("/saveDataQualityMissRecord.do")
    @ResponseBody
    public String saveDataQualityMissRecord(@RequestBody DataQualityHBaseWriteRequest hBaseWriteRequest) throws Exception {
        String zookeeper = LocalConfigUtil.get("zookeeper");
        HBaseStoreManager hBaseStoreManager = HBaseStoreManager.getInstance(zookeeper);
        HBaseStore qualityResultHBaseStore = hBaseStoreManager.getStore(DATA_QUALITY_MISS_RECORD_TABLE);
        try{
            qualityResultHBaseStore.put(hBaseWriteRequest.getQualityData());
        } catch (Exception e){
            sendQualityJobMessage(hBaseWriteRequest.getDataQualityJobName(),
                    hBaseWriteRequest.getDataQualityBatchId(),
                    hBaseWriteRequest.getDataQualityJobId(),
                    0,
                    hBaseWriteRequest.getJobType(),
                    hBaseWriteRequest.getStartTime(),
                    hBaseWriteRequest.getEndTime(),
                    hBaseWriteRequest.getEnv(),
                    hBaseWriteRequest.getCompanyId());
            return "failed";
        }
        return "success";
    }
    
    /**
     * Logs the job details to standard output and resolves horse_core_url for env, which is used
     * only for that lookup and is not part of the message. It then posts the message to the core
     * service's job-status endpoint as a "message" form field holding the JSON.
     */
    private void sendQualityJobMessage(String jobName,
    		String batchId,
    		Long jobId,
    		Integer status,
    		Integer jobType,
    		Date startTime,
    		Date endTime,
    		String env,
    		Long companyId){
    	System.out.println("数据质量结果存储OMQ: " + jobName + " , " + batchId + " , " + jobId + " , " + status + " , "
    	+ jobType + " , " + startTime + " , " + endTime + " , " + env);
    	String horseCoreUrl = envConfigService.get("horse_core_url", env);
    	QualityJobMessage qualityJobMessage = new QualityJobMessage(jobName,
    			batchId,
    			jobId,
    			status,
    			jobType,
    			startTime,
    			endTime,
    			companyId);
    	HttpClientUtil.getInstance().post(horseCoreUrl + "/horse-core/quality/sendDataQualityJobStatus.do", "message=" + GsonUtil.getInstance().toJson(qualityJobMessage));
    }
}
