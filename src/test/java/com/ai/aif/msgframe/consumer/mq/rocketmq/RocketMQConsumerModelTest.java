package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.Recorder;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.netty.TlsSystemConfig;
import org.apache.rocketmq.remoting.common.TlsMode;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A RocketMQ name server and broker on loopback inside the test JVM, storing under a temp folder.
 */
@Timeout(90)
class RocketMQConsumerModelTest {
    private static final Subscribes.Subscribe SCRIBE = new Subscribes.Subscribe("c", null, false);
    private static NamesrvController namesrv;
    private static BrokerController broker;
    private static DefaultMQProducer producer;
    private static String url;

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        TlsSystemConfig.tlsMode = TlsMode.DISABLED;
        String dir = Files.createTempDirectory("rocketmq").toString();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir + "/kvConfig.json");
        namesrvConfig.setConfigStorePath(dir + "/namesrv.properties");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        url = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(url);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        int port = freePort();
        while (port < 1100) {
            port = freePort(); // the broker also listens on port - 2
        }
        brokerNetty.setListenPort(port);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir + "/store");
        storeConfig.setStorePathCommitLog(dir + "/store/commitlog");
        storeConfig.setHaListenPort(freePort());
        storeConfig.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        storeConfig.setMaxIndexNum(10000);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();

        producer = new DefaultMQProducer("test_producer");
        producer.setNamesrvAddr(url);
        producer.start();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        RocketMQResources.getInstance().clearConnResources();
        producer.shutdown();
        broker.shutdown();
        namesrv.shutdown();
    }

    private static RocketMQConsumerModel model(String subject) {
        return new RocketMQConsumerModel(new BrokerModel("c1", url), new DestinationInfo(subject, true, 0, false));
    }

    private static void send(String topic, String key, Serializable body) throws Exception {
        // All on the first queue, in the order sent.
        producer.send(new Message(topic, "tagA", key, Recorder.bytes(body)),
                (queues, message, arg) -> queues.get(0), null);
    }

    @Test
    void pushSubscribeStartsOneConsumerPerKey() throws Exception {
        send("rpush_names", "1", "a");
        send("rpush_names", "2", "b");
        send("rpush_processors", "3", "c");
        send("rpush_processors", "4", "d");
        Recorder.SHARED.clear();
        Recorder processor = Recorder.create();
        Recorder second = Recorder.create();
        model("rpush_names").pushSubscribe("*", SCRIBE, Recorder.NAME);
        model("rpush_processors").pushSubscribe("*", SCRIBE, processor);
        model("rpush_processors").pushSubscribe("*", SCRIBE, second);
        Recorder.await(Recorder.SHARED, "a", "b");
        Recorder.await(processor.received, "c", "d");
        assertNull(second.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void pullSubscribeWithClassNamesAndWithProcessors() throws Exception {
        send("rpull_names", "1", "a");
        send("rpull_names", "2", "b");
        send("rpull_processors", "0", "not a message".getBytes());
        send("rpull_processors", "3", "c");
        send("rpull_processors", "4", "d");
        Recorder.SHARED.clear();
        Recorder processor = Recorder.create();
        model("rpull_names").pullSubscribe("tagA", SCRIBE, Recorder.NAME);
        model("rpull_processors").pullSubscribe("*", SCRIBE, processor);
        Recorder.await(Recorder.SHARED, "a", "b");
        Recorder.await(processor.received, "c", "d");
    }

    @Test
    void receiveFindsTheReplyByMessageId() throws Exception {
        send("rrequest_reply", "id-1", "first");
        send("rrequest_reply", "id-2", "second");
        RocketMQConsumerModel requester = model("rrequest");
        assertEquals("second", requester.receive("id-2", 10000));
        assertEquals("first", requester.receive("id-1", 10000));
        assertThrows(MsgFrameClientException.class, () -> requester.receive("id-3", 500));
    }

    @Test
    void clearConnResourcesShutsConsumersDownAndLaterSubscribesStartNewOnes() throws Exception {
        send("rclear_push", "1", "created");
        send("rclear_pull", "1", "created");
        Recorder oldPush = Recorder.create();
        Recorder oldPull = Recorder.create();
        model("rclear_push").pushSubscribe("*", SCRIBE, oldPush);
        model("rclear_pull").pullSubscribe("*", SCRIBE, oldPull);
        Recorder.await(oldPush.received, "created");
        Recorder.await(oldPull.received, "created");

        RocketMQResources.getInstance().clearConnResources();
        send("rclear_push", "2", "after");
        send("rclear_pull", "2", "after");
        assertNull(oldPush.received.poll(500, TimeUnit.MILLISECONDS));
        assertNull(oldPull.received.poll(500, TimeUnit.MILLISECONDS));
        Recorder newPush = Recorder.create();
        Recorder newPull = Recorder.create();
        model("rclear_push").pushSubscribe("*", SCRIBE, newPush);
        model("rclear_pull").pullSubscribe("*", SCRIBE, newPull);
        Recorder.await(newPush.received, "after");
        Recorder.await(newPull.received, "after");
    }
}
