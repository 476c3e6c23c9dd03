package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费者模型的公共部分：broker、目的地与消息处理
 */
public abstract class AConsumerProviderModel {
    private static final Logger log = LoggerFactory.getLogger(AConsumerProviderModel.class);

    private final BrokerModel broker;
    private final DestinationInfo destinationInfo;

    public AConsumerProviderModel(BrokerModel broker, DestinationInfo destinationInfo) {
        this.broker = broker;
        this.destinationInfo = destinationInfo;
    }

    public BrokerModel getBroker() {
        return broker;
    }

    public String getUrl() {
        return broker.getUrl();
    }

    public String getClusterName() {
        return broker.getClusterName();
    }

    public DestinationInfo getDestinationInfo() {
        return destinationInfo;
    }

    public String getSubject() {
        return destinationInfo.getSubjectName();
    }

    /**
     * 消费者订阅全部标签
     */
    public String getTag() {
        return "*";
    }

    public String getRealQueue() {
        return getSubject();
    }

    public boolean isQueueType() {
        return destinationInfo.isQueueType();
    }

    /**
     * 按订阅类名创建处理器来处理消息
     */
    public Object processMsg(MsgFMessage msg, String consumerId, Object context, String... subclass) {
        IConsumerProcessor[] processors = new IConsumerProcessor[subclass == null ? 0 : subclass.length];
        for (int i = 0; i < processors.length; i++) {
            try {
                processors[i] = (IConsumerProcessor) Class.forName(subclass[i]).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                log.error("创建订阅类失败：" + subclass[i], e);
                return Boolean.FALSE;
            }
        }
        return processMsg(msg, consumerId, context, processors);
    }

    /**
     * 消息依次交给每个处理器，返回最后一个处理器的结果；处理异常时返回Boolean.FALSE
     */
    public Object processMsg(MsgFMessage msg, String consumerId, Object context, IConsumerProcessor... processors) {
        Object result = null;
        for (IConsumerProcessor processor : processors) {
            try {
                result = processor.process(msg);
            } catch (Exception e) {
                log.error("消费者" + consumerId + "处理消息失败", e);
                return Boolean.FALSE;
            }
        }
        return result;
    }
}
