/*
 * Consumes the "bigdata_export" topic and forwards each raw message to the horse-core agent
 * bigdataExport endpoint of the environment it names. init starts one worker in group "real_time".
 * process parses the JSON into ExportDataMessage only to read its env, resolves horse_core_url
 * through EnvConfigService and posts the unchanged text.
 */
package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.message.ExportDataMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportDataKafkaConsumer extends KafkaConsumer<String , String> {

    @Autowired
    private EnvConfigService envConfigService;

    static Logger logger = LoggerFactory.getLogger(ExportDataKafkaConsumer.class);
    private static String topic = "bigdata_export";

    public void init(){
        startConsumerReload(topic,genStringDeserializer(),genStringDeserializer());
    }

    @Override
    void process(String message) {
        try {
            ExportDataMessage m = GsonUtil.getInstance().fromJson(message,ExportDataMessage.class);
            String horseCoreUrl = envConfigService.get("horse_core_url",m.getEnv());
            // Messages whose env has no configured URL are skipped without any log entry.
            if(horseCoreUrl != null){
                HttpClientUtil.getInstance().post(horseCoreUrl + "/horse-core/agent/bigdataExport.do","message=" + message);
            }
        }catch (Exception e){
            // Swallowing the exception lets the worker keep polling after a parse or HTTP failure.
            logger.error(e.getMessage(),e);
        }
    }


}
