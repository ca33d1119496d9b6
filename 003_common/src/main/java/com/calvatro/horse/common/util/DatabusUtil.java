/*
 * Subscribes to change messages that a databus publishes per data source, passing each message
 * through a DatabusFilter and then to a DatabusHandle. startConsumer uses the mq library's
 * ConsumerFactory on the topic databus_ plus the data source code. createConsumer instead connects
 * straight to RabbitMQ with settings read once into static fields, declares a queue per consumer
 * id and binds it to the exchange of that name. The consumeInclude and consumeExclusive methods
 * and their list forms are createConsumer with ready-made filters that compare database, table and
 * type. Failures to start are logged and rethrown as IllegalStateException.
 */
package com.calvatro.horse.common.util;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.model.databus.DBTable;
import com.calvatro.horse.model.messageBus.DatabusMessage;
import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.inner.util.NameCheckUtil;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.ConsumerFactory;
import com.calvatro.mq.consumer.impl.ConsumerFactoryImpl;
import com.calvatro.soa.common.util.ZkUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabusUtil {

    private static Logger log = LoggerFactory.getLogger(DatabusUtil.class);

    private static DatabusUtil instance = null;

    /**
     * Consumer id used when startConsumer is called without one.
     */
    public static final String HORSE_CONSUMER_ID = "horse-core-user-behavior";

    public static final String INSERT = "insert";

    public static final String UPDATE = "update";

    public static final String DELETE = "delete";

    public static final String TABLE_CREATE = "table-create";

    public static final String TABLE_ALTER = "table-alter";

    public static final String TABLE_DROP = "table-drop";

    /**
     * Connection settings for createConsumer, filled once by the static block below. They are
     * public and mutable, so a value assigned later is the one the next createConsumer call uses.
     */
    public static String rabbitmqHost = null;
    public static Integer rabbitmqPort = null;
    public static String rabbitmqPass = null;
    public static String rabbitmqUser = null;
    public static String rabbitmqVirtualHost = null;

    static {
        // With no omq.rabbitmq.address set, the host stays null and only the default port 5672 is
        // applied.
        rabbitmqHost = OmqConfigUtil.getProperty("omq.rabbitmq.address",(String) null);
        rabbitmqPort = 5672;
        if (StringUtils.isNotBlank(rabbitmqHost)) {
            // The address may carry a port after a colon: "somehost:5673" gives host "somehost"
            // and port 5673, while "somehost" keeps 5672. A non-numeric port throws during class
            // initialization, which leaves the class unusable.
            String[] split = rabbitmqHost.split(":");
            rabbitmqHost = split[0];
            if (split.length > 1) {
                rabbitmqPort = new Integer(split[1]);
            }
        }
        rabbitmqUser = OmqConfigUtil.getProperty("omq.rabbitmq.username",(String) null);
        rabbitmqPass = OmqConfigUtil.getProperty("omq.rabbitmq.password",(String) null);
        rabbitmqVirtualHost = OmqConfigUtil.getProperty("omq.rabbitmq.virtualHost",(String) null);
    }


    public static void startConsumer(String dataSourceCode, DatabusHandle handle, DatabusFilter filter) {
        startConsumer(dataSourceCode, HORSE_CONSUMER_ID, handle, filter);
    }

    /**
     * Here handle and filter are called without null checks, so filter must be non-null. handle
     * only ever sees non-null results of the filter.
     */
    public static void startConsumer(String dataSourceCode, String consumerId, DatabusHandle handle, DatabusFilter filter) {
        try {
            ConsumerFactory consumerFactory = ConsumerFactoryImpl.getInstance();
            ConsumerConfig config = new ConsumerConfig();
            config.setConsumerType(ConsumerType.CLIENT_ACKNOWLEDGE);
            config.setThreadPoolSize(10);

            // Uses the same name, databus_ plus the data source code, that createConsumer uses for
            // its exchange.
            Destination destination = Destination.topic("databus_" + dataSourceCode);
            Consumer consumer = consumerFactory.createLocalConsumer(destination, consumerId, config);

            consumer.setListener(msg -> {
                DatabusMessage databusMessage = null;
                try {
                    // If conversion fails, the error is logged and databusMessage stays null, so
                    // the filter is then called with null and must cope with it.
                    databusMessage = msg.transferContentToBean(DatabusMessage.class);
                } catch (Exception e) {
                    log.error("创建databus消费者失败:  ", e);
                }

                databusMessage = filter.doFilter(databusMessage);

                if (databusMessage != null) {
                    handle.handle(databusMessage);
                }

            });

            consumer.start();
        } catch (Exception e) {
            // Failures are logged and passed on, so the caller sees that the consumer did not
            // start.
            log.error("start consumer failed==================================================", e);
            throw new IllegalStateException("start consumer failed", e);
        }

    }


    /**
     * 消费消息：包含的消息才进行消费，不包含的过滤掉
     *
     * @param handle  具体业务处理类
     * @param dataSourceCode 数据源
     * @param consumerId  消费者id
     * @param db  过滤库名
     * @param table  过滤表名
     * @param type  过滤类型
     */
    public static void consumeInclude(DatabusHandle handle, String dataSourceCode, String consumerId, String db, String table, String type) {
        // A message passes only if it equals every non-blank criterion; a blank criterion matches
        // anything. Example: db "a", table blank and type "update" lets through an update on any
        // table of a, but drops an insert on a.
        createConsumer(dataSourceCode, consumerId, handle, msg -> {
            if(null != msg) {
                //指定dbName
                if(StringUtils.isNotBlank(db)){
                    if(!db.equals(msg.getDatabase())){
                        return null;
                    }
                }
                //指定tableName
                if(StringUtils.isNotBlank(table)){
                    if(!table.equals(msg.getTable())){
                        return null;
                    }
                }
                //指定datasBase类型
                if(StringUtils.isNotBlank(type)){
                    if(!type.equals(msg.getType())){
                        return null;
                    }
                }
            }
            // A null message falls through and comes back as null, so nothing is handled for it.
            return msg;
        });
    }



    /**
     * 消费消息：集合中有一个就包含，就进行消费
     *
     * @param handle  具体业务处理类
     * @param dataSourceCode 数据源
     * @param consumerId  消费者id
     * @param dbTables 库表集合
     */
    public static void consumeIncludeList(DatabusHandle handle, String dataSourceCode, String consumerId, List<DBTable> dbTables) {
        // A message passes only when some entry of dbTables matches it, so a null or empty list
        // drops every message.
        createConsumer(dataSourceCode, consumerId, handle, msg -> {
            Boolean isContain = false;
            if(null != msg) {
              isContain =  contains(msg, dbTables);
            }
            if(isContain) {
                return msg;
            }
            return null;
        });
    }


    /**
     * 消费消息：排除指定的消息，集合中一个为就排除
     *
     * @param handle  具体业务处理类
     * @param dataSourceCode 数据源
     * @param consumerId  消费者id
     * @param dbTables  需要过滤的库表
     */
    public static void consumeExclusiveList(DatabusHandle handle, String dataSourceCode, String consumerId, List<DBTable> dbTables) {
        // The reverse of consumeIncludeList: matching messages are dropped, and a null or empty
        // list lets every message through.
        createConsumer(dataSourceCode, consumerId, handle, msg -> {
            Boolean isContain = false;
            if(null != msg) {
                isContain =  contains(msg, dbTables);
            }
            if(isContain) {
                return null;
            }
            return msg;
        });
    }

    /**
     * An entry matches when each of its non-blank database, table and type fields equals the
     * message's; blank fields match anything. Null entries are skipped, and the loop stops at the
     * first match. Example: the entry {database "a", table blank, type "insert"} matches an insert
     * on a.t but not an update on a.t. An entry with all three fields blank matches every message.
     */
    private static Boolean contains(DatabusMessage msg, List<DBTable> dbTables) {
        Boolean isContain = false;
        if(CollectionUtils.isNotEmpty(dbTables)){
            for(DBTable dbTable : dbTables){
                if(null != dbTable){
                    //如果不为空的话进行dbName比较
                    if(StringUtils.isNotBlank(dbTable.getDatabase())){
                        //进行dbName比较
                        if(dbTable.getDatabase().equals(msg.getDatabase())){
                            //如果不为空的话进行tableName比较
                            if(StringUtils.isNotBlank(dbTable.getTable())){
                                // If the table is set but differs, this entry fails and the loop
                                // goes on to the next entry.
                                if(dbTable.getTable().equals(msg.getTable())){
                                    //如果不为空的话进行type比较
                                    if(StringUtils.isNotBlank(dbTable.getType())) {
                                        if(dbTable.getType().equals(msg.getType())){
                                            isContain = true;
                                            break;
                                        }
                                    }else{
                                        //未指定type，匹配成功返回true
                                        isContain = true;
                                        break;
                                    }

                                }
                            }else{
                                //如果不为空的话进行type比较
                                if(StringUtils.isNotBlank(dbTable.getType())) {
                                    if(dbTable.getType().equals(msg.getType())){
                                        isContain = true;
                                        break;
                                    }
                                }else{
                                    //未指定type，匹配成功返回true
                                    isContain = true;
                                    break;
                                }
                            }
                        }
                    }else{
                        // With the database blank, matching starts at the table, using the same
                        // rules as the branch above.
                        if(StringUtils.isNotBlank(dbTable.getTable())){
                            if(dbTable.getTable().equals(msg.getTable())){
                                //如果不为空的话进行type比较
                                if(StringUtils.isNotBlank(dbTable.getType())) {
                                    if(dbTable.getType().equals(msg.getType())){
                                        isContain = true;
                                        break;
                                    }
                                }else{
                                    //未指定type，匹配成功返回true
                                    isContain = true;
                                    break;
                                }
                            }
                        }else{
                            //如果不为空的话进行type比较
                            if(StringUtils.isNotBlank(dbTable.getType())) {
                                if(dbTable.getType().equals(msg.getType())){
                                    isContain = true;
                                    break;
                                }
                            }else{
                                //未指定type，匹配成功返回true
                                isContain = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isContain;
    }





    /**
     * 排除消息
     *
     * @param handle  具体业务处理类
     * @param dataSourceCode 数据源
     * @param consumerId  消费者id
     * @param db  需要过滤的库名
     * @param table  排除的表名
     * @param type  需要过滤的类型
     */
    public static void consumeExclusive(DatabusHandle handle, String dataSourceCode, String consumerId, String db, String table, String type) {
        // Unlike consumeInclude, one matching criterion is enough to drop a message. Example: db
        // "a" with table "t" drops every message from database a, and every message on a table
        // named t in any database.
        createConsumer(dataSourceCode, consumerId, handle, msg -> {
            if(null != msg) {
                //指定dbName
                if(StringUtils.isNotBlank(db)){
                    if(db.equals(msg.getDatabase())){
                        return null;
                    }
                }
                //指定tableName
                if(StringUtils.isNotBlank(table)){
                    if(table.equals(msg.getTable())){
                        return null;
                    }
                }
                //指定datasBase类型
                if(StringUtils.isNotBlank(type)){
                    if(type.equals(msg.getType())){
                        return null;
                    }
                }
            }
            return msg;
        });
    }


    /**
     * 不使用omq 直接链接rabbitMQ 进行消费
     *
     * @param dataSourceCode
     * @param consumerId
     * @param handle
     * @param filter
     */
    public static void createConsumer(String dataSourceCode, String consumerId, DatabusHandle handle, DatabusFilter filter) {
        /**
         * 1/连接rabbitMQ
         * 2/消费 databus 根据consumerId 创建队列名称
         * 3/通过filter 进行业务层面的定制化筛选
         * 4/交给业务handle进行消息的逻辑处理
         *
         */
        // 创建连接工厂
        ConnectionFactory connectionFactory = new ConnectionFactory();
        // 设置RabbitMQ地址
        connectionFactory.setHost(rabbitmqHost);
        connectionFactory.setPort(rabbitmqPort);
        connectionFactory.setUsername(rabbitmqUser);
        connectionFactory.setPassword(rabbitmqPass);
        connectionFactory.setVirtualHost(rabbitmqVirtualHost);
        Connection connection = null;
        try {
            // Once consuming has started the connection and channel are never closed here, so they
            // stay open for the life of the consumer.
            connection = connectionFactory.newConnection();
            // 创建一个信道
            Channel channel = connection.createChannel();
            // The topic name is also the exchange that the queue is bound to with routing key "#",
            // which on a topic exchange matches every key. If that exchange does not exist,
            // queueBind throws an IOException, handled below.
            String  topic = "databus_" + dataSourceCode ;
            // Data source "crm" with consumer id "horse-core-user-behavior" gives the queue
            // "databus_crm->horse-core-user-behavior". Consumers that share an id read from one
            // queue. The queue is declared durable, non-exclusive and not auto-deleted, so it
            // outlives this connection.
            String queue = topic + "->" + consumerId;
            // 声明（创建）队列
            channel.queueDeclare(queue,true, false, false, null);
            //绑定队列和交换机
            channel.queueBind(queue, topic, "#");

            DefaultConsumer defaultConsumer = new DefaultConsumer(channel){
                //重写handleDelivery方法,消息消费业务逻辑
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope,
                                           AMQP.BasicProperties properties, byte[] body)
                        throws IOException {
                    try {
                        String exchange = envelope.getExchange();
                        long deliveryTag = envelope.getDeliveryTag();
                        // The body is decoded as UTF-8 before JSON parsing.
                        String message = new String(body,"utf-8");
                        JSONObject jsonObject = JSONObject.parseObject(message);

                        // A non-blank "query" value is copied into "sql" and the JSON is rewritten
                        // before mapping. For example {"query":"x"} becomes
                        // {"query":"x","sql":"x"}, and any "sql" value already there is
                        // overwritten.
                        if(StringUtils.isNotBlank(jsonObject.getString("query"))){
                            jsonObject.put("sql",jsonObject.getString("query"));
                            message = jsonObject.toJSONString();
                        }

                        DatabusMessage msg = JSONObject.parseObject(message, DatabusMessage.class);
                        if (msg != null) {
                            msg = filter.doFilter(msg);
                            if (msg != null) {
                                handle.handle(msg);
                            }
                        }
                        // Acknowledges only this delivery tag (multiple is false), and only after
                        // handle returns without an exception.
                        channel.basicAck(deliveryTag, false);
                    }catch (Exception e){
                        // A failed message is logged and given back to the queue, to be delivered again.
                        log.error(queue + "  消费失败", e);
                        // Errors from parsing, the filter or the handler all end here. If
                        // basicNack itself throws an IOException, it leaves handleDelivery.
                        channel.basicNack(envelope.getDeliveryTag(), false, true);
                    }
                }
            };
            // Each message is acknowledged once it is handled (or filtered out).
            channel.basicConsume(queue, false, defaultConsumer);
        } catch (IOException e) {
            // Connection failures are logged, the connection is closed and the caller is told.
            log.error("databus 消费失败 ", e);
            closeQuietly(connection);
            throw new IllegalStateException("databus 消费失败", e);
        } catch (TimeoutException e) {
            log.error("databus 消费失败 ", e);
            closeQuietly(connection);
            throw new IllegalStateException("databus 消费失败", e);
        }
    }

    /**
     * Closes a connection on the error paths and accepts null. A failure to close is only logged,
     * so the original error is the one rethrown.
     */
    private static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ce) {
                log.warn("close connection failed", ce);
            }
        }
    }


    /**
     * Checks the name with NameCheckUtil, then puts the namespace from ZkUtil in front: name
     * "orders" in namespace "ns" gives "ns_orders".
     */
    public static String topic(String name) {
        if (!NameCheckUtil.isTopicNameValid(name)) {
            throw new IllegalArgumentException("Topic name is illegal, should be [0-9,a-z,A-Z,'_','-'], begin with a letter, and length is 2-30 long：" + name);
        }
        String curNamespace = ZkUtil.getZkNamespace();
        return curNamespace + "_" + name;
    }


}
