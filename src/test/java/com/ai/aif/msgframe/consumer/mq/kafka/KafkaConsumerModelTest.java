package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.Recorder;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A single-node KRaft broker on loopback inside the test JVM.
 */
@Timeout(90)
class KafkaConsumerModelTest {
    private static final Subscribes.Subscribe SCRIBE = new Subscribes.Subscribe("c", null, false);
    private static KafkaRaftServer server;
    private static String url;

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        String dir = Files.createTempDirectory("kafka").toString();
        int port = freePort();
        int controller = freePort();
        url = "127.0.0.1:" + port;
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listeners", "PLAINTEXT://" + url + ",CONTROLLER://127.0.0.1:" + controller);
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", dir);
        props.put("offsets.topic.replication.factor", "1");
        props.put("offsets.topic.num.partitions", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        new Formatter().setNodeId(1).setClusterId(Uuid.randomUuid().toString()).setControllerListenerName("CONTROLLER")
                .setMetadataLogDirectory(dir).addDirectory(dir).setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
                .setPrintStream(System.out).run();
        server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        server.startup();
    }

    @AfterAll
    static void stopBroker() {
        server.shutdown();
        server.awaitShutdown();
    }

    private static KafkaConsumerModel model(String subject) {
        return new KafkaConsumerModel(new BrokerModel("c1", url), new DestinationInfo(subject, true, 0, false));
    }

    /** Produces the records, then commits offset 0 for the model's group so that its consumer starts there. */
    private static void produce(String topic, Serializable... bodies) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", url);
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());
             Admin admin = Admin.create(props)) {
            for (Serializable body : bodies) {
                producer.send(new ProducerRecord<>(topic, Recorder.bytes(body))).get();
            }
            admin.alterConsumerGroupOffsets("CONSUMER_" + topic.toUpperCase() + "_ALL_C1_GROUP",
                    Collections.singletonMap(new TopicPartition(topic, 0), new OffsetAndMetadata(0))).all().get();
        }
    }

    @Test
    void pullSubscribeWithClassNamesAndWithProcessors() throws Exception {
        produce("kpull_names", "not a message".getBytes(), "a", "b");
        produce("kpull_processors", "c", "d");
        Recorder.SHARED.clear();
        Recorder processor = Recorder.create();
        model("kpull_names").pullSubscribe("*", SCRIBE, Recorder.NAME);
        model("kpull_processors").pullSubscribe("*", SCRIBE, processor);
        Recorder.await(Recorder.SHARED, "a", "b");
        Recorder.await(processor.received, "c", "d");
    }

    @Test
    void pushSubscribeWithClassNamesAndWithProcessors() throws Exception {
        produce("kpush_names", "a", "b");
        produce("kpush_processors", "c", "d");
        Recorder.SHARED.clear();
        Recorder processor = Recorder.create();
        model("kpush_names").pushSubscribe("*", SCRIBE, Recorder.NAME);
        model("kpush_processors").pushSubscribe("*", SCRIBE, processor);
        Recorder.await(Recorder.SHARED, "a", "b");
        Recorder.await(processor.received, "c", "d");
    }

    @Test
    void startPushConsumerHandsOneConsumerPerGroupKey() {
        List<KafkaConsumer> started = new ArrayList<>();
        KafkaResources.getInstance().startPushConsumer(model("kshared"), "*", started::add);
        KafkaResources.getInstance().startPushConsumer(model("kshared"), "*", started::add);
        assertEquals(1, started.size());
        KafkaResources.getInstance().startPushConsumer(model("kshared"), "tagA", started::add);
        assertEquals(2, started.size());
    }

    @Test
    void clearConnResourcesClosesEveryConsumer() throws Exception {
        KafkaConsumer consumer = KafkaResources.getInstance().getConsumer(model("kclear"));
        assertSame(consumer, KafkaResources.getInstance().getConsumer(model("kclear")));
        KafkaResources.getInstance().clearConnResources();
        assertThrows(IllegalStateException.class, () -> consumer.poll(Duration.ZERO));
        assertNotSame(consumer, KafkaResources.getInstance().getConsumer(model("kclear")));
    }

    @Test
    void clearConnResourcesClosesAConsumerThatIsPolling() throws Exception {
        produce("kclear_polling", "a");
        Recorder processor = Recorder.create();
        model("kclear_polling").pullSubscribe("*", SCRIBE, processor);
        Recorder.await(processor.received, "a");
        Thread.sleep(1000); // the task is back in its 5 s poll
        KafkaResources.getInstance().clearConnResources();
        Properties props = new Properties();
        props.put("bootstrap.servers", url);
        try (Admin admin = Admin.create(props)) {
            String group = "CONSUMER_KCLEAR_POLLING_ALL_C1_GROUP";
            boolean left = false;
            for (int i = 0; i < 100 && !left; i++) {
                left = admin.describeConsumerGroups(Collections.singletonList(group)).all().get().get(group).members().isEmpty();
                Thread.sleep(100);
            }
            assertTrue(left, "the polling consumer left its group");
        }
    }
}
