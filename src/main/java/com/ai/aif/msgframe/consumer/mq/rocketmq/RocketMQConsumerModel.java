package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.List;

import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocketMQ消费者实现类
 */
public class RocketMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {
    private static final Logger log = LoggerFactory.getLogger(RocketMQConsumerModel.class);

    /**
     * 订阅关系信息组
     */
    private Subscribes.Subscribe scribe;

    public RocketMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }

    public String generationUniqueKey() {
        return getSubject() + "_" + getUrl().hashCode();
    }

    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
        pushSubscribe(tags, scribe, subclass, null);
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
        pushSubscribe(tags, scribe, null, subclass);
    }

    /**
     * 设置了消息处理器时由处理器处理，否则按订阅类处理
     */
    private void pushSubscribe(final String tags, Subscribes.Subscribe scribe, final String[] subclass,
                               final IConsumerProcessor[] processors) {
        this.scribe = scribe;
        RocketMQResources.getInstance().startPushConsumer(this, tags, consumer -> {
            try {
                consumer.subscribe(getRealQueue(), tags);
                consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
                    for (MessageExt msg : msgs) {
                        try {
                            MsgFMessage message = new JdkSerialize().deSerialize(msg.getBody());
                            if (processors != null) {
                                processMsg(message, null, null, processors);
                            } else {
                                processMsg(message, null, null, subclass);
                            }
                        } catch (Exception e) {
                            log.error("消费业务处理异常", e);
                        }
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                });
                consumer.start();
            } catch (MQClientException e) {
                log.error("订阅消息失败：" + this, e);
            }
        });
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final String... subclass) {
        this.scribe = scribe;
        RocketMQResources.getInstance().startPullConsumer(this, tags, service -> {
            service.setSubclass(subclass);
            service.start();
        });
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor... subclass) {
        this.scribe = scribe;
        RocketMQResources.getInstance().startPullConsumer(this, tags, service -> {
            service.setConsumerProcessor(subclass);
            service.start();
        });
    }

    /**
     * 同步模式下接收消息：按消息id查询回复主题中的回复，直到超时
     */
    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        long deadline = System.currentTimeMillis() + timeout;
        try {
            MQAdmin admin = RocketMQResources.getInstance().getReceiveMQAdmin(this);
            do {
                try {
                    List<MessageExt> replies = admin.queryMessage(getRealQueue() + "_reply", messageId, 1, 0, Long.MAX_VALUE).getMessageList();
                    if (!replies.isEmpty()) {
                        return ((ReceiveMsgFObjectMessage) new JdkSerialize().deSerialize(replies.get(0).getBody())).getMsg();
                    }
                } catch (MQClientException e) {
                    // 回复还未到达时查询会抛出异常
                    log.debug("同步消息：" + messageId + "暂无回复");
                }
                Thread.sleep(100);
            } while (System.currentTimeMillis() < deadline);
        } catch (Exception e) {
            throw new MsgFrameClientException("RocketMQ发生错误", e);
        }
        throw new MsgFrameClientException("同步消息：" + messageId + "请求超时，超时时间：" + timeout);
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        throw new MsgFrameClientException("RocketMQ暂不支持消费订阅定制功能");
    }
}
