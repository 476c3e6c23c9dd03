/*
 * Keeps one shared registry of RocketMQ clients, keyed by strings built from the consumer model,
 * so that each pull consumer, push consumer and receive producer is created once per key. Each
 * method checks its concurrent map, then checks again while holding a lock on that map before it
 * creates, registers and starts the client or hands it to a subscribe callback. clearConnResources
 * shuts down every registered client and empties all three maps, so later calls build new clients.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQPullConsumerScheduleService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQResources {
	
	private static final Logger log = LoggerFactory.getLogger(RocketMQResources.class);

	private volatile Map<String, PullConsumerScheduleService> PULL_CONSUMER_MAP =  new ConcurrentHashMap<String, PullConsumerScheduleService>();
	
	private volatile Map<String, DefaultMQPushConsumer> PUSH_CONSUMER_MAP =  new ConcurrentHashMap<String, DefaultMQPushConsumer>();
	
	private volatile Map<String, DefaultMQProducer> RECEIVE_CONSUMER_MAP  =  new ConcurrentHashMap<String, DefaultMQProducer>();
	
	private RocketMQResources() {
		
	}
	
	/**
	 * The JVM initializes this holder only on the first getInstance call, and class initialization
	 * is thread-safe, so exactly one instance is ever built.
	 */
	private static class LazyHolder {
	    private static final RocketMQResources INSTANCE = new RocketMQResources();
	}
	public static final RocketMQResources getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * The key is both the map key and the producer group. If start() throws, nothing is put in the
	 * map, so the next call tries again.
	 */
	public MQAdmin getReceiveMQAdmin(RocketMQConsumerModel model) throws MQClientException {
		String key = model.generationUniqueKey() + "_receive";
		if( ! RECEIVE_CONSUMER_MAP.containsKey(key)){
			synchronized (RECEIVE_CONSUMER_MAP) {		
				if( ! RECEIVE_CONSUMER_MAP.containsKey(key)){		
					DefaultMQProducer producer = new DefaultMQProducer(key);
					producer.setNamesrvAddr(model.getUrl());
					log.info("创建receive DefaultMQProducer  :" + producer.getProducerGroup());
					producer.start();
					RECEIVE_CONSUMER_MAP.put(key, producer);
				}
			}
		}
		
		return RECEIVE_CONSUMER_MAP.get(key);
	}
	
	public void startPushConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<DefaultMQPushConsumer> callBack) {
		// Example: subject "order", tags "*" and cluster "c1" give "CONSUMER_ORDER_ALL_C1_GROUP",
		// which serves as both the group and the instance name.
		String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
		if( ! PUSH_CONSUMER_MAP.containsKey(key)){
			synchronized (PUSH_CONSUMER_MAP) {		
				if( ! PUSH_CONSUMER_MAP.containsKey(key)){		
					DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(key);
					consumer.setInstanceName(key);
					consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
					consumer.setNamesrvAddr(model.getUrl());
					// Queue-type models split messages across the group (clustering). Other models
					// deliver every message to each consumer (broadcasting).
					consumer.setMessageModel(model.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
					log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
					// The consumer is registered before the callback runs, and the callback runs
					// under the map lock. If startSubscribe throws, the key stays taken and later
					// calls do nothing.
					PUSH_CONSUMER_MAP.put(key, consumer);
					callBack.startSubscribe(consumer);
				}
			}
		}
	}
	
	public void startPullConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<RocketMQPullConsumerScheduleService> callBack) {
		// Uses the same key formula as push consumers, but the two kinds are kept in separate
		// maps.
		String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
		if( !PULL_CONSUMER_MAP.containsKey(key)){
			synchronized (PULL_CONSUMER_MAP) {		
				if( !PULL_CONSUMER_MAP.containsKey(key)){		
					RocketMQPullConsumerScheduleService consumer = new RocketMQPullConsumerScheduleService(key, model, tags, model.getScribe());
					log.info("创建DefaultMQPullConsumer  :" + consumer.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup());
					PULL_CONSUMER_MAP.put(key, consumer);
					callBack.startSubscribe(consumer);
				}
			}
		}
	}
	
	/**
	 * Stops pull consumers first, then push consumers, then receive producers. A failure on one
	 * client is logged and the loop goes on, so the method still returns true.
	 */
	public boolean clearConnResources() throws MsgFrameClientException {
		for(PullConsumerScheduleService consumer : PULL_CONSUMER_MAP.values()) {
			try {
				// Only RocketMQ pull services have a schedule service to shut down. Any other
				// implementation is simply removed from the map when it is cleared.
				if ( consumer instanceof RocketMQPullConsumerScheduleService ) {
					((RocketMQPullConsumerScheduleService)consumer).getScheduleService().shutdown();		
				}
			} catch (Exception e) {
				log.error("消费者" + consumer.getSubjectName() + "_" + consumer.getUrl() + "停止失败", e);
			}
		}
		// Clearing the map after the loop makes every shutdown attempt happen before the keys are
		// freed for new clients.
		PULL_CONSUMER_MAP.clear();
		for(DefaultMQPushConsumer consumer : PUSH_CONSUMER_MAP.values()) {
			try {
				consumer.shutdown();
			} catch (Exception e) {
				log.error("消费者" + consumer.getConsumerGroup() + "_" + consumer.getNamesrvAddr() + "停止失败", e);
			}
		}
		PUSH_CONSUMER_MAP.clear();
		for(DefaultMQProducer producer : RECEIVE_CONSUMER_MAP.values()) {
			try {
				producer.shutdown();
			} catch (Exception e) {
				log.error("receive生产者" + producer.getProducerGroup() + "停止失败", e);
			}
		}
		RECEIVE_CONSUMER_MAP.clear();
		return true;
	}
	
	
	
}
