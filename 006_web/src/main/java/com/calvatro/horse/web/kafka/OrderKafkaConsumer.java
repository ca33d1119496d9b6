/*
 * Consumes the "realtime_order" topic and relays each JSON message unchanged to the horse-core
 * realtime receive endpoint of the environment it names. init starts one worker in group
 * "real_time". process parses the message into OrderUpdate only to read its env, then looks up
 * horse_core_url through EnvConfigService before posting.
 */
package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.message.OrderUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderKafkaConsumer extends KafkaConsumer<String , String>{


    @Autowired
    private EnvConfigService envConfigService;

    static Logger logger = LoggerFactory.getLogger(OrderKafkaConsumer.class);
    private static String topic = "realtime_order";

    public void init(){
        startConsumerReload(topic,genStringDeserializer(),genStringDeserializer());
    }

    @Override
    void process(String message) {
        try {
            OrderUpdate orderUpdate = GsonUtil.getInstance().fromJson(message,OrderUpdate.class);
            String horseCoreUrl = envConfigService.get("horse_core_url",orderUpdate.getEnv());
            // A missing URL for the env means the message is silently skipped.
            if(horseCoreUrl != null){
                HttpClientUtil.getInstance().post(horseCoreUrl + "/horse-core/realtime/receive.do","message=" + message);
            }
        }catch (Exception e){
            // Caught so a malformed message or a failed HTTP call does not end the polling thread.
            logger.error("biOrderService.batchUpdate error " + e.getMessage(),e);
        }
    }


}
