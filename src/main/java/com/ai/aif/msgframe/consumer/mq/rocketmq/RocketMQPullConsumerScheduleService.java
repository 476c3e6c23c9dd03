package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import org.apache.rocketmq.client.consumer.MQPullConsumer;
import org.apache.rocketmq.client.consumer.MQPullConsumerScheduleService;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rocketmq的拉取调度：包装MQPullConsumerScheduleService，消费组即key
 */
public class RocketMQPullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(RocketMQPullConsumerScheduleService.class);
    private final MQPullConsumerScheduleService scheduleService;

    public RocketMQPullConsumerScheduleService(String key, RocketMQConsumerModel model, String tags, Subscribes.Subscribe scribe) {
        super(model, tags, scribe);
        scheduleService = new MQPullConsumerScheduleService(key);
        scheduleService.getDefaultMQPullConsumer().setNamesrvAddr(model.getUrl());
        scheduleService.setMessageModel(model.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
    }

    public MQPullConsumerScheduleService getScheduleService() {
        return scheduleService;
    }

    /**
     * 注册拉取回调并启动调度，每个消息队列从消费进度处拉取
     */
    @Override
    protected Runnable createTask() {
        return () -> {
            scheduleService.registerPullTaskCallback(getSubjectName(), (mq, context) -> {
                MQPullConsumer consumer = context.getPullConsumer();
                try {
                    long offset = Math.max(consumer.fetchConsumeOffset(mq, false), 0);
                    PullResult result = consumer.pull(mq, subExpression, offset, 32);
                    if (result.getPullStatus() == PullStatus.FOUND) {
                        for (MessageExt ext : result.getMsgFoundList()) {
                            try {
                                MsgFMessage msg = new JdkSerialize().deSerialize(ext.getBody());
                                IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
                                if (null != consumerProcessors && consumerProcessors.length > 0) {
                                    getModel().processMsg(msg, null, null, consumerProcessors);
                                } else {
                                    getModel().processMsg(msg, null, null, getSubclass());
                                }
                            } catch (Exception e) {
                                log.error("消费业务处理异常：" + ext.getMsgId(), e);
                            }
                        }
                    }
                    consumer.updateConsumeOffset(mq, result.getNextBeginOffset());
                } catch (Exception e) {
                    log.error("拉取消息失败：" + mq, e);
                }
                context.setPullNextDelayTimeMillis(100);
            });
            try {
                scheduleService.start();
            } catch (Exception e) {
                log.error("启动拉取消费者失败", e);
            }
        };
    }
}
