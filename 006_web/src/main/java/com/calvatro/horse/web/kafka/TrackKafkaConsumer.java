/*
 * Consumes the "realtime_track" topic and posts each raw JSON message to the horse-core realtime
 * receive endpoint of the environment it names. init starts one worker in group "real_time".
 * process parses the message into TrackUpdate only to read its env and resolves the base URL with
 * EnvConfigService.
 */
package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.message.TrackUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrackKafkaConsumer extends KafkaConsumer<String,String>{


    @Autowired
    private EnvConfigService envConfigService;

    static Logger logger = LoggerFactory.getLogger(TrackKafkaConsumer.class);
    private static String topic = "realtime_track";

    public void init(){
        startConsumerReload(topic,genStringDeserializer(),genStringDeserializer());
    }

    @Override
    void process(String message) {
        try {
            TrackUpdate trackUpdate = GsonUtil.getInstance().fromJson(message,TrackUpdate.class);
            String horseCoreUrl = envConfigService.get("horse_core_url",trackUpdate.getEnv());
            // The URL is used without a null check, so a missing horse_core_url entry makes the
            // target string start with "null".
            HttpClientUtil.getInstance().post(horseCoreUrl + "/horse-core/realtime/receive.do","message=" + message);
        }catch (Exception e){
            // Catching here keeps the worker's poll loop running after any parse or post failure.
            logger.error("biOrderService.batchUpdate error " + e.getMessage(),e);
        }
    }


}
