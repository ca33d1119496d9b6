/*
 * Reads JSON strings from the "realtime_behavior" topic and relays each one to the horse-core
 * realtime receive endpoint for the environment the message names. init starts the base class's
 * single worker in group "real_time". process parses the JSON only to read its env, looks up
 * horse_core_url for that env and posts the original text as the form field message.
 */
package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.message.BehaviorUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BehaviorKafkaConsumer extends KafkaConsumer<String , String> {

    @Autowired
    private EnvConfigService envConfigService;

    static Logger logger = LoggerFactory.getLogger(BehaviorKafkaConsumer.class);
    private static String topic = "realtime_behavior";

    public void init(){
        startConsumerReload(topic,genStringDeserializer(),genStringDeserializer());
    }

    @Override
    void process(String message) {
        try {
            BehaviorUpdate behaviorUpdate = GsonUtil.getInstance().fromJson(message,BehaviorUpdate.class);
            String horseCoreUrl = envConfigService.get("horse_core_url",behaviorUpdate.getEnv());
            logger.info("horseCoreUrl: {}",horseCoreUrl);
            // When no URL is configured for the env, the message is dropped; only the info log
            // above records it.
            if(horseCoreUrl != null){
                HttpClientUtil.getInstance().post(horseCoreUrl + "/horse-core/realtime/receive.do","message=" + message);
            }

        }catch (Exception e){
            // Catching every exception here keeps a bad message or a failed post from escaping
            // into the worker's poll loop, which would end that thread and stop consumption.
            logger.error("biBehaviorService.batchUpdate error " + e.getMessage(),e);
        }
    }


}
