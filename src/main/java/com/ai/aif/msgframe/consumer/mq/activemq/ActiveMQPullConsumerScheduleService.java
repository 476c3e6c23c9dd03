/*
 * Builds the pull loop for the JMS pull path. The loop blocks on the model's consumer for up to
 * five seconds at a time, converts each message, and hands it to the model's processMsg with
 * either the configured processors or the subclass names. It then commits or rolls back the shared
 * session. The consumer and session are the ones built by ActiveMQConsumerModel.getConsumer, so
 * the loop ends when closing them makes the next call throw IllegalStateException.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息消费者定时拉取数据任务类
 *
 */
public class ActiveMQPullConsumerScheduleService extends PullConsumerScheduleService {

    private static final Logger log = LoggerFactory.getLogger(ActiveMQPullConsumerScheduleService.class);
    /**
     * 订阅者
     * session
     */
    private MessageConsumer messageConsumer;
    /**
     * The session the consumer was created on; the transaction outcome of each message goes
     * through it.
     */
    private Session pullSession;

    public ActiveMQPullConsumerScheduleService(MessageConsumer messageConsumer, Session session, AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
        super(model, subExpression, scribe);
        this.messageConsumer = messageConsumer;
        this.pullSession = session;
    }

    /**
     * 创建实际需要执行拉取数据的定时任务
     */
    @Override
    public Runnable createTask() {
        return new Runnable() {
            @Override
            public void run() {
                // 如果消息消费端停止了，就不再执行了
                while (true) {
                    try {
                        // Stops at once when the service was built with no consumer.
                        if (messageConsumer == null) {
                            break;
                        }

                        if (log.isDebugEnabled()) {
                            log.debug("开始拉取数据," + getModel().toString());
                        }
                        // 在5秒内，一直阻塞着，直到有消息
                        Message message = messageConsumer.receive(5000);
                        if (message != null) {
                            MsgFMessage msg = MessageCovertUtil
                                    .transActiveMQMessage(message);
                            // 获取消息处理器
                            IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
                            Object consumeResult = null;
                            String consumerId = null;
                            // Only ActiveMQ's consumer class exposes an id; otherwise null is
                            // passed on.
                            if (messageConsumer instanceof ActiveMQMessageConsumer) {
                                consumerId = ((ActiveMQMessageConsumer) messageConsumer)
                                        .getConsumerId().toString();
                            }
                            try {
                                /**
                                 * 提供两种消息处理方式：设置了消息处理器时由处理器处理，否则按订阅类处理
								 */
                                if (null != consumerProcessors && consumerProcessors.length > 0) {
                                    consumeResult = getModel().processMsg(msg, consumerId, null, consumerProcessors);
                                } else {
                                    consumeResult = getModel().processMsg(msg, consumerId, null, getSubclass());
                                }
                            } catch (Exception e) {
                                log.error("消费业务处理异常", e);
                            } finally {
                                // This runs even when processMsg threw. consumeResult then stays
                                // null, which commits, so the failing message is not redelivered.
                                // Only a Boolean false result rolls back.
                                if (scribe.getTransaction() && pullSession.getTransacted()) {
                                    if (null != consumeResult && consumeResult instanceof Boolean && !(Boolean) consumeResult) {
                                        pullSession.rollback();
                                    } else {
                                        pullSession.commit();
                                    }
                                }
                            }
                        } else if (log.isDebugEnabled()) {
                            log.debug("等待5秒后没有拉取到数据");
                        }
                    } catch (Exception e) {
                        log.error("消费异常", e);
                        // Any other exception is logged, and the loop immediately polls again.
                        if (e instanceof javax.jms.IllegalStateException) {
                            // 因为前面messageConsumer有可能会去关闭
                            // 这里需要拦截一下并直接跳出去，结束线程
                            log.error("关闭消费者成功");
                            break;
                        }
                    }
                }
            }
        };
    }
}
