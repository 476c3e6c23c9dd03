package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.Recorder;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class ActiveMQConsumerModelTest {
    private static BrokerService broker;
    private static String tcpUrl;
    private static String mqttUrl;
    private static Session producerSession;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        tcpUrl = broker.addConnector("tcp://127.0.0.1:0").getServer().getConnectURI().toString();
        mqttUrl = broker.addConnector("mqtt://127.0.0.1:0").getServer().getConnectURI().toString();
        broker.start();
        broker.waitUntilStarted();
        Connection conn = ActiveMQResources.getInstance().getConnection("test", tcpUrl, null);
        producerSession = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    private static ActiveMQConsumerModel model(String url, String subject, boolean queue, boolean order) throws Exception {
        return new ActiveMQConsumerModel(new BrokerModel("c1", url), new DestinationInfo(subject, queue, 0, order));
    }

    private static void send(String destination, boolean queue, String messageId, Serializable body) throws Exception {
        MessageProducer producer = producerSession.createProducer(queue
                ? producerSession.createQueue(destination) : producerSession.createTopic(destination));
        BytesMessage message = producerSession.createBytesMessage();
        message.writeBytes(Recorder.bytes(body));
        message.setStringProperty("msg_message_id", messageId);
        producer.send(message);
        producer.close();
    }

    @Test
    void pushSubscribeByClassNameOnTopic() throws Exception {
        Recorder.SHARED.clear();
        model(tcpUrl, "amq.push.topic", false, false)
                .pushSubscribe("*", new Subscribes.Subscribe("c", null, false), Recorder.NAME);
        send("amq.push.topic", false, "1", "a");
        send("amq.push.topic", false, "2", "b");
        Recorder.await(Recorder.SHARED, "a", "b");
    }

    @Test
    void subscribingAgainWorksOnceTheBrokerCanBeReached() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "tcp://127.0.0.1:" + port;
        Recorder processor = Recorder.create();
        ActiveMQConsumerModel model = model(url, "amq.retry", true, false);
        model.pushSubscribe("*", new Subscribes.Subscribe("c", null, false), processor);
        broker.startTransportConnector(broker.addConnector(url));
        model.pushSubscribe("*", new Subscribes.Subscribe("c", null, false), processor);
        send("amq.retry", true, "1", "a");
        Recorder.await(processor.received, "a");
    }

    @Test
    void transactedPushRedeliversWhenTheProcessorReturnsFalse() throws Exception {
        LinkedBlockingQueue<Serializable> seen = new LinkedBlockingQueue<>();
        AtomicBoolean rolledBack = new AtomicBoolean();
        model(tcpUrl, "amq.push.tx", true, false).pushSubscribe("*", new Subscribes.Subscribe("c", null, true),
                m -> new Recorder(seen).process(m) == Boolean.TRUE && !rolledBack.compareAndSet(false, true));
        send("amq.push.tx", true, "1", "a");
        send("amq.push.tx", true, "2", "b");
        Recorder.await(seen, "a", "a", "b");
        assertNull(seen.poll(1500, TimeUnit.MILLISECONDS), "committed messages are not delivered again");
    }

    @Test
    void orderedQueueGetsAnExclusiveConsumer() throws Exception {
        Recorder first = Recorder.create();
        Recorder second = Recorder.create();
        model(tcpUrl, "amq.ordered", true, true).pushSubscribe("*", new Subscribes.Subscribe("c", null, false), first);
        model(tcpUrl, "amq.ordered", true, true).pushSubscribe("*", new Subscribes.Subscribe("c", null, false), second);
        for (int i = 0; i < 4; i++) {
            send("amq.ordered", true, "" + i, i);
        }
        Recorder.await(first.received, 0, 1, 2, 3);
        assertNull(second.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void pullSubscribeWithClassNamesAndWithProcessors() throws Exception {
        Recorder.SHARED.clear();
        Recorder processor = Recorder.create();
        model(tcpUrl, "amq.pull.names", true, false)
                .pullSubscribe("*", new Subscribes.Subscribe("c", null, true), Recorder.NAME);
        model(tcpUrl, "amq.pull.processors", true, false)
                .pullSubscribe("*", new Subscribes.Subscribe("c", null, false), processor);
        for (String body : new String[] {"a", "b"}) {
            send("amq.pull.names", true, body, body);
            send("amq.pull.processors", true, body, body);
        }
        Recorder.await(Recorder.SHARED, "a", "b");
        Recorder.await(processor.received, "a", "b");
    }

    @Test
    void mqttPullSubscribeReceivesPublishedMessages() throws Exception {
        Recorder.SHARED.clear();
        ActiveMQConsumerModel model = model(mqttUrl, "amq.mqtt", true, false);
        model.pullSubscribe("*", new Subscribes.Subscribe("c", "sensors/temp", false), Recorder.NAME);
        // The subscription starts 5 s after the call: wait until the broker has its consumer.
        org.apache.activemq.broker.region.Destination topic = broker.getDestination(new ActiveMQTopic("sensors.temp"));
        for (int i = 0; i < 150 && topic.getConsumers().isEmpty(); i++) {
            Thread.sleep(100);
        }
        MqttClient publisher = new MqttClient(mqttUrl.replace("mqtt://", "tcp://"), "publisher", new MemoryPersistence());
        publisher.connect();
        publisher.publish("sensors/temp", Recorder.bytes("21"), 1, false);
        publisher.publish("sensors/temp", Recorder.bytes("22"), 1, false);
        publisher.disconnect();
        Recorder.await(Recorder.SHARED, "21", "22");

        model.unsubscribe("amq.mqtt", "*");
        for (int i = 0; i < 100 && !topic.getConsumers().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(topic.getConsumers().isEmpty(), "unsubscribe ends the MQTT subscription");
    }

    @Test
    void receiveChoosesTheReplyByMessageId() throws Exception {
        Method sessions = ActiveMQConnection.class.getDeclaredMethod("getSessions");
        sessions.setAccessible(true);
        Connection conn = ActiveMQResources.getInstance().getConnection("c1", tcpUrl, null);
        int open = ((List<?>) sessions.invoke(conn)).size();
        ActiveMQConsumerModel requester = model(tcpUrl, "amq.request", true, false);
        requester.setScribe(new Subscribes.Subscribe("c", null, false));
        send("amq.request_reply", true, "id-1", "first");
        send("amq.request_reply", true, "id-2", "second");
        send("amq.request_reply", true, "it's-3", "third");
        assertEquals("second", requester.receive("id-2", 5000));
        assertEquals("third", requester.receive("it's-3", 5000));
        assertEquals("first", requester.receive("id-1", 5000));
        assertThrows(MsgFrameClientException.class, () -> requester.receive("id-1", 300));

        ActiveMQConsumerModel topic = model(tcpUrl, "amq.request", false, false);
        topic.setScribe(new Subscribes.Subscribe("c", null, false));
        assertThrows(MsgFrameClientException.class, () -> topic.receive("id-1", 300));
        assertEquals(open, ((List<?>) sessions.invoke(conn)).size(), "receive closes its session");
    }

    @Test
    void unsubscribeStopsConsuming() throws Exception {
        Recorder processor = Recorder.create();
        ActiveMQConsumerModel model = model(tcpUrl, "amq.unsubscribe", true, false);
        model.pullSubscribe("*", new Subscribes.Subscribe("c", null, false), processor);
        send("amq.unsubscribe", true, "1", "before");
        Recorder.await(processor.received, "before");

        model.unsubscribe("amq.unsubscribe", "*");
        send("amq.unsubscribe", true, "2", "after");
        assertNull(processor.received.poll(1000, TimeUnit.MILLISECONDS));
        Session session = ActiveMQResources.getInstance().getConnection("test", tcpUrl, null)
                .createSession(false, Session.AUTO_ACKNOWLEDGE);
        BytesMessage left = (BytesMessage) session.createConsumer(session.createQueue("amq.unsubscribe")).receive(5000);
        assertEquals("2", left.getStringProperty("msg_message_id"));
        session.close();
    }
}
