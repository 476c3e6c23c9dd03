/*
 * Adapts the generic consumer model to Kafka. A subscribe call fetches a cached KafkaConsumer from
 * KafkaResources for this model and, when one is returned, hands it to a
 * KafkaPullConsumerScheduleService that polls on its own task. Push and pull subscriptions take
 * the same path, because each push variant delegates to the matching pull variant. Receiving by
 * message id yields null, and unsubscribing throws.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumerModel extends AConsumerProviderModel implements ConsumerModel {

	public KafkaConsumerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	@Override
	public String getRealQueue() {
		// Each * in the name from the superclass becomes the literal All, so a queue orders.*
		// becomes orders.All.
		return super.getRealQueue().replace("*", "All");
	}

	public String generationUniqueKey() {
		// Joins the subject with the hash of the broker URL, so one subject on two brokers yields
		// two different keys.
		return getSubject() + "_" + getUrl().hashCode();
    }

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
        // The consumer is cached per subject, tag, cluster and destination index, so repeated
        // calls for one destination get the same instance; on null no task starts.
        KafkaConsumer consumer = KafkaResources.getInstance().getConsumer(this);
        if (null != consumer) {
            PullConsumerScheduleService taskSchedule = new KafkaPullConsumerScheduleService(consumer, this, tags, scribe);
            // This variant passes subclass names, and the processor variant below passes processor
            // objects; the task prefers processors when any are set.
            taskSchedule.setSubclass(subclass);
            taskSchedule.start();
        }
	}

	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		pullSubscribe(tags, scribe, subclass);
	}

    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        return null;
    }

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
        KafkaConsumer consumer = KafkaResources.getInstance().getConsumer(this);
        if (null != consumer) {
            PullConsumerScheduleService taskSchedule = new KafkaPullConsumerScheduleService(consumer, this, tags, scribe);
            taskSchedule.setConsumerProcessor(subclass);
            taskSchedule.start();
        }
	}

    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
        pullSubscribe(tags, scribe, subclass);
    }

    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Every unsubscribe request is refused, whatever the topic and tags.
        throw new MsgFrameClientException("Kafka暂不支持消费订阅定制功能");
    }
}
