package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.RabbitMQConsumerModel;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AConsumerProviderModelTest {
    private final AConsumerProviderModel model = new RabbitMQConsumerModel(
            new BrokerModel("c1", "amqp://127.0.0.1"), new DestinationInfo("order", true, 0, false));
    private final ReceiveMsgFObjectMessage msg = new ReceiveMsgFObjectMessage("hello");

    @Test
    void processMsgCreatesSubscriberClassesByName() throws Exception {
        Recorder.SHARED.clear();
        assertEquals(Boolean.TRUE, model.processMsg(msg, null, null, Recorder.NAME, Recorder.NAME));
        assertEquals("hello", Recorder.SHARED.poll());
        assertEquals("hello", Recorder.SHARED.poll());
        assertEquals(Boolean.FALSE, model.processMsg(msg, null, null, "no.such.Subscriber"));
    }

    @Test
    void processMsgReturnsTheLastProcessorsResultAndFalseOnFailure() {
        Recorder first = Recorder.create();
        assertEquals("done", model.processMsg(msg, "c", null, first, m -> "done"));
        assertEquals("hello", first.received.poll());
        assertEquals(Boolean.FALSE, model.processMsg(msg, "c", null, m -> {
            throw new IllegalStateException("boom");
        }));
    }
}
