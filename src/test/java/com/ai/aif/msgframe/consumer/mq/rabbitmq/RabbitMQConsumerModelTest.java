package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.Recorder;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.Serializable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Needs the machine's RabbitMQ at 127.0.0.1:5672 (guest/guest); names are unique to each run.
 */
@Timeout(60)
class RabbitMQConsumerModelTest {
    private static final String URL = "amqp://guest:guest@127.0.0.1:5672";
    private static final String PREFIX = "msgframe.test." + System.nanoTime() + ".";
    private static final Subscribes.Subscribe SCRIBE = new Subscribes.Subscribe("c", null, false);
    private static Connection conn;
    private static Channel channel;

    @BeforeAll
    static void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(URL);
        conn = factory.newConnection();
        channel = conn.createChannel();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String name : new String[] {"push.queue", "push.fanout", "pull.queue", "pull.fanout"}) {
            channel.queueDelete(PREFIX + name);
            channel.exchangeDelete(PREFIX + name);
        }
        conn.close();
    }

    private static RabbitMQConsumerModel model(String name, boolean queue) {
        return new RabbitMQConsumerModel(new BrokerModel("c1", URL), new DestinationInfo(PREFIX + name, queue, 0, false));
    }

    private static void publish(String name, boolean queue, Serializable... bodies) throws Exception {
        for (Serializable body : bodies) {
            channel.basicPublish(queue ? "" : PREFIX + name, queue ? PREFIX + name : "", null, Recorder.bytes(body));
        }
    }

    @Test
    void pushSubscribeOnQueueAndOnFanoutTopic() throws Exception {
        Recorder processor = Recorder.create();
        model("push.queue", true).pushSubscribe("*", SCRIBE, processor);
        publish("push.queue", true, "not a message".getBytes(), "a", "b");
        Recorder.await(processor.received, "a", "b");

        Recorder.SHARED.clear();
        model("push.fanout", false).pushSubscribe("*", SCRIBE, Recorder.NAME);
        model("push.fanout", false).pushSubscribe("*", SCRIBE, Recorder.NAME);
        publish("push.fanout", false, "x", "y");
        Recorder.await(Recorder.SHARED, "x", "x", "y", "y");
    }

    @Test
    void pullSubscribeOnQueueAndOnFanoutTopic() throws Exception {
        Recorder.SHARED.clear();
        model("pull.queue", true).pullSubscribe("*", SCRIBE, Recorder.NAME);
        publish("pull.queue", true, "not a message".getBytes(), "a", "b");
        Recorder.await(Recorder.SHARED, "a", "b");

        Recorder first = Recorder.create();
        Recorder second = Recorder.create();
        model("pull.fanout", false).pullSubscribe("*", SCRIBE, first);
        model("pull.fanout", false).pullSubscribe("*", SCRIBE, second);
        // Each pull task binds its own queue on its thread: publish until both are bound.
        for (int i = 0; i < 100 && (first.received.isEmpty() || second.received.isEmpty()); i++) {
            publish("pull.fanout", false, "ready");
            Thread.sleep(100);
        }
        publish("pull.fanout", false, "x", "y");
        Recorder.await(first.received, "x", "y");
        Recorder.await(second.received, "x", "y");
    }
}
