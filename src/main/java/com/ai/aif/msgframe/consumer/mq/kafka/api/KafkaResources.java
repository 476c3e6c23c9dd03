/*
 * Holds one process-wide cache of KafkaConsumer instances behind a lazily created singleton and
 * builds each consumer on its first request. Both creation methods use double-checked locking on
 * the map: a lock-free containsKey check, then a recheck under the map's monitor, so concurrent
 * callers for one key create a single consumer. getConsumer serves KafkaConsumerModel
 * subscriptions, and startPushConsumer creates a consumer and passes it to a callback.
 * clearConnResources empties the cache, after which consumers are built again on demand.
 */
package com.ai.aif.msgframe.consumer.mq.kafka.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.kafka.KafkaConsumerModel;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kafka连接资源管理类
 *
 */
public class KafkaResources {
    private static final Logger log = LoggerFactory.getLogger(KafkaResources.class);

    private KafkaResources() {

    }

    /**
     * Keys are group names, with a destination index appended by getConsumer; values are live
     * consumers that clearConnResources closes.
     */
    private volatile Map<String, KafkaConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<String, KafkaConsumer>();

    private static class LazyHolder {
        /**
         * Holder idiom: the JVM initializes INSTANCE once, when getInstance first touches
         * LazyHolder, with no explicit locking.
         */
        private static final KafkaResources INSTANCE = new KafkaResources();
    }

    public static final KafkaResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void startPushConsumer(KafkaConsumerModel model, String tags, ISubscribeCallBack<KafkaConsumer> callBack) {
        // Subject, tags and cluster are upper-cased and * becomes ALL: subject orders, tags * and
        // cluster c1 give CONSUMER_ORDERS_ALL_C1_GROUP, used both as the cache key and as
        // group.id.
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        if (!PUSH_CONSUMER_MAP.containsKey(key)) {
            synchronized (PUSH_CONSUMER_MAP) {
                if (!PUSH_CONSUMER_MAP.containsKey(key)) {
                    Properties props = new Properties();
                    props.put("bootstrap.servers", model.getUrl());
                    props.put("group.id", key);
                    // Offsets are committed automatically at most every 3000 ms, not after each
                    // record is processed; the 30000 ms session timeout bounds how long a silent
                    // consumer stays in its group.
                    props.put("enable.auto.commit", "true");
                    props.put("auto.commit.interval.ms", "3000");
                    props.put("session.timeout.ms", "30000");
                    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");

                    KafkaConsumer consumer = new KafkaConsumer(props);
                    log.info("创建consumer :" + props.getProperty("group.id"));
                    PUSH_CONSUMER_MAP.put(key, consumer);
                    // The callback runs under the lock and only for a consumer just created; a
                    // later call with the same key skips it.
                    callBack.startSubscribe(consumer);
                }
            }
        }
    }


    public KafkaConsumer getConsumer(KafkaConsumerModel model) {
        int index = model.getDestinationInfo().getIndex();
        // The tag comes from the model rather than a parameter, and * becomes ALL as in
        // startPushConsumer.
        String groupName = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + model.getTag().replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        // Only the cache key gets the index: index 2 gives CONSUMER_ORDERS_ALL_C1_GROUP_2, while
        // group.id stays the bare group name, so consumers for different indexes of one
        // destination join one group and split its partitions.
        String key = groupName + "_" + index;
        if (!PUSH_CONSUMER_MAP.containsKey(key)) {
            synchronized (PUSH_CONSUMER_MAP) {
                if (!PUSH_CONSUMER_MAP.containsKey(key)) {
                    Properties props = new Properties();
                    props.put("bootstrap.servers", model.getUrl());
                    props.put("group.id", groupName);
                    props.put("enable.auto.commit", "true");
                    props.put("auto.commit.interval.ms", "3000");
                    props.put("session.timeout.ms", "30000");
                    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");

                    KafkaConsumer consumer = new KafkaConsumer(props);
                    log.info("创建consumer :" + props.getProperty("group.id"));
                    PUSH_CONSUMER_MAP.put(key, consumer);
                }
            }
        }
        // Reading back from the map also returns a consumer that another thread created between
        // the checks.
        return PUSH_CONSUMER_MAP.get(key);
    }


    /**
     * 清理consumer
     */
    public boolean clearConnResources() throws MsgFrameClientException {

        // Each consumer is woken and closed in turn. A consumer that a pull task is polling refuses
        // close from this thread (logged); the wakeup makes that task close it. A failure does not
        // stop the rest. After clear, the next getConsumer builds new consumers.
        for (KafkaConsumer consumer : PUSH_CONSUMER_MAP.values()) {
            try {
                consumer.wakeup();
                consumer.close();
            } catch (Exception e) {
                log.error("kafka消费者停止失败", e);
            }
        }
        // All entries are dropped, including consumers whose close failed.
        PUSH_CONSUMER_MAP.clear();
        return true;
    }
}
