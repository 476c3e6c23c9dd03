/*
 * Runs the RabbitMQ pull loop for one subscription on the channel opened by RabbitMQConsumerModel.
 * The task registers a QueueingConsumer, on the named queue for queue destinations or otherwise on
 * a fresh server-named queue bound to the fanout exchange. It then blocks on nextDelivery and
 * passes each converted message to the model's processMsg, preferring processor objects over
 * subclass names as the Kafka task does.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rabbitmq的拉取调度
 */
public class RabbitMQPullConsumerScheduleService extends PullConsumerScheduleService {
	private static final Logger log = LoggerFactory.getLogger(RabbitMQPullConsumerScheduleService.class);
	private Channel channel;

	public RabbitMQPullConsumerScheduleService(Channel channel, AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
		super(model, subExpression, scribe);
		this.channel = channel;
	}

	@Override
	protected Runnable createTask() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					String realQueue = getModel().getRealQueue();
					QueueingConsumer consumer = new QueueingConsumer(channel);
					if (isQueueType()) {
						// autoAck true acknowledges each message on delivery, so a failure in
						// processMsg does not return it to the queue.
						channel.basicConsume(realQueue, true, consumer);
					} else {
						String queue = channel.queueDeclare().getQueue();
						channel.queueBind(queue, realQueue, "");
						channel.basicConsume(queue, true, consumer);
					}
					while (true) {
						QueueingConsumer.Delivery delivery = null;
						try {
							if (log.isDebugEnabled()) {
								log.debug("开始拉取数据," + getModel().toString());
							}
							// Blocks without a timeout until a delivery arrives; an interruption
							// or IO failure is logged, and the loop keeps waiting.
							delivery = consumer.nextDelivery();
							MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(delivery.getBody());
							IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
							if (null != consumerProcessors && consumerProcessors.length > 0) {
								getModel().processMsg(msg, null, null, consumerProcessors);
							} else {
								getModel().processMsg(msg, null, null, getSubclass());
							}
							if (log.isDebugEnabled()) {
								log.debug("拉取到数据并处理结束");
							}
						} catch (InterruptedException | IOException e) {
							log.error("处理消息失败，失败原因" + RabbitMQPullConsumerScheduleService.this, e);
						}
					}
				} catch (IOException e) {
					// Only failures while registering (queueDeclare, queueBind or basicConsume)
					// reach this point, and they end the task.
					log.error("处理消息失败", e);
				}
			}
		};
	}
}
