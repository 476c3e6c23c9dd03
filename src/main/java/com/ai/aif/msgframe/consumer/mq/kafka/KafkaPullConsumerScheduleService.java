/*
 * Runs the Kafka pull loop for one subscription. The task from createTask subscribes the injected
 * consumer to the subject, then polls in waits of up to five seconds without end. Each record
 * value becomes a MsgFMessage that is handed to the model's processMsg, together with processor
 * objects when any were set, or else the subclass names. The loop is left only through an
 * exception: a WakeupException closes the consumer, and any other exception is logged before the
 * task returns.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.util.Arrays;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kafka主动拉取数据的调度实现
 *
 */
public class KafkaPullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(KafkaPullConsumerScheduleService.class);
    /**
     * The consumer comes from KafkaResources's cache, and clearConnResources reaches the same
     * instance there to wake it and so end this loop.
     */
    private KafkaConsumer messageConsumer;

    public KafkaPullConsumerScheduleService(KafkaConsumer consumer,
                                             AConsumerProviderModel model,
                                             String subExpression,
                                             Subscribes.Subscribe scribe) {
        super(model, subExpression, scribe);
        this.messageConsumer = consumer;
    }

    @Override
    protected Runnable createTask() {
        return new Runnable() {
            @Override
            public void run() {
                try{
                    // Subscribing inside the task keeps subscribe, poll and close on the task's
                    // own thread; the subscription covers the single subject name.
                    messageConsumer.subscribe(Arrays.asList(getSubjectName()));
                    while (true) {
                        if (log.isDebugEnabled()){
                            log.debug("开始拉取数据,"+getModel().toString());
                        }
                        // poll blocks for up to 5000 ms; an empty batch still passes the null
                        // check and skips the for loop, so the else branch logs only for a null
                        // result.
                        ConsumerRecords<String, byte[]> records = messageConsumer.poll(5000L);
                        if(records != null){
                            for (ConsumerRecord<String, byte[]> record : records) {
                                try {
                                    // Only the value bytes are converted, and the String key and
                                    // record metadata are ignored; offsets are auto-committed by
                                    // the KafkaResources settings, so this loop does not retry a
                                    // record that fails.
                                    MsgFMessage message=MessageCovertUtil.transKafkaMessage(record.value());
                                    IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
                                    // A non-empty processor array wins; a null or empty array
                                    // falls back to the subclass names.
                                    if (null != consumerProcessors && consumerProcessors.length > 0){
                                        getModel().processMsg(message,null,null,consumerProcessors);
                                    } else {
                                        getModel().processMsg(message,null,null,getSubclass());
                                    }
                                }catch (Exception e){
                                    // A record that cannot be converted is skipped.
                                    log.error("消费业务处理异常",e);
                                }
                            }
                        }else{
                            if (log.isDebugEnabled()){
                                log.debug("等待5秒后没有拉取到数据");
                            }
                        }
                    }
                }catch (WakeupException e){
                    // clearConnResources woke this poll: the consumer is closed on its own thread.
                    messageConsumer.close();
                }catch (Exception e){
                    // Any other failure, such as subscribe or poll throwing, ends the task after
                    // logging, and nothing here restarts it.
                    log.error("订阅异常",e);
                }
            }
        };
    }
}
