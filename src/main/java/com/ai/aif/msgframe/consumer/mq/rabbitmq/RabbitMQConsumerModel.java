/*
 * Adapts the consumer model to RabbitMQ over a connection from RabbitMQResources. Each subscribe
 * call opens a new channel; when the destination is not queue type, it also declares a durable
 * fanout exchange named after the real queue, and it declares a durable, auto-delete queue of that
 * same name. Pull subscriptions hand the channel to RabbitMQPullConsumerScheduleService, and push
 * subscriptions register a callback consumer on the channel that turns each body into a
 * MsgFMessage for processMsg. Setup failures are logged, not thrown.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.api.RabbitMQResources;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ消费者实现类
 */
public class RabbitMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {

	public RabbitMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	private static final Logger log = LoggerFactory.getLogger(RabbitMQConsumerModel.class);
	/**
	 * One shared resources instance serves all models; each subscription gets its own channel from
	 * the connection returned for this model.
	 */
	private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			// durable true, exclusive false, autoDelete true and no arguments: the queue survives
			// broker restarts but is removed once its last consumer is gone.
			channel.queueDeclare(getRealQueue(), true, false,true, null);

			// The task consumes on the channel that declared the queue.
			PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(channel, this, tags, scribe);
			taskSchedule.setSubclass(subclass);
			taskSchedule.start();
		} catch (Exception e) {
			log.error("订阅消息失败：" + this, e);
		}
	}

	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false, true, null);
			// A queue destination is consumed directly, so its subscribers compete for messages;
			// otherwise each subscriber binds its own server-named queue to the fanout exchange
			// and receives every message.
			if (getDestinationInfo().isQueueType()) {
				Consumer consumer = new DefaultConsumer(channel) {
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
						MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
						processMsg(msg, null, null, subclass);
					}
				};
				// autoAck true means the broker counts a message as acknowledged on delivery,
				// before processMsg runs, so a processing failure does not requeue it.
				channel.basicConsume(getRealQueue(), true, consumer);
			} else {
				// The no-argument queueDeclare creates a server-named, exclusive, auto-delete,
				// non-durable queue that disappears with this connection.
				String queue = channel.queueDeclare().getQueue();
				// The routing key is empty because a fanout exchange ignores it and copies each
				// message to every bound queue.
				channel.queueBind(queue, getRealQueue(), "");
				Consumer consumer = new DefaultConsumer(channel) {
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
						MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
						processMsg(msg, null, null, subclass);
					}
				};
				channel.basicConsume(queue, true, consumer);
			}
		} catch (Exception e) {
			log.error("RabbitMQ消费者启动异常", e);
		}
	}

    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        return null;
    }

	private Channel getChannel(Subscribes.Subscribe scribe, String tags) throws Exception {
		Connection conn = RESOURCES.getConnection(this);
		Channel channel = conn.createChannel();
		if (!getDestinationInfo().isQueueType()) {
			// Durable, not auto-delete; redeclaring with the same settings is accepted, while
			// different settings make the broker close the channel with an error.
			channel.exchangeDeclare(getRealQueue(), "fanout", true, false, null);
		}
		return channel;
	}

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {		
		try {
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false, true, null);

			PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(channel, this, tags, scribe);
			taskSchedule.setConsumerProcessor(subclass);
			taskSchedule.start();
		} catch (Exception e) {
			log.error("订阅消息失败：" + this, e);
		}
	}

	/**
	 * Works like the String push variant, but passes processor objects instead of names to
	 * processMsg.
	 */
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false, true, null);
			if (getDestinationInfo().isQueueType()) {
				Consumer consumer = new DefaultConsumer(channel) {
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
						MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
						processMsg(msg, null, null, subclass);
					}
				};
				channel.basicConsume(getRealQueue(), true, consumer);
			} else {
				String queue = channel.queueDeclare().getQueue();
				channel.queueBind(queue, getRealQueue(), "");
				Consumer consumer = new DefaultConsumer(channel) {
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
						MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
						processMsg(msg, null, null, subclass);
					}
				};
				channel.basicConsume(queue, true, consumer);
			}
		} catch (Exception e) {
			log.error("RabbitMQ消费者启动异常", e);
		}
	}

    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Every unsubscribe request is refused, whatever the topic and tags.
        throw new MsgFrameClientException("RabbitMQ暂不支持消费订阅定制功能");
    }
}
