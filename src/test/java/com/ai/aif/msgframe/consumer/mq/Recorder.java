package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test processor: records the body of each message; created by class name it records into SHARED.
 */
public class Recorder implements IConsumerProcessor {
    public static final BlockingQueue<Serializable> SHARED = new LinkedBlockingQueue<>();
    public static final String NAME = Recorder.class.getName();

    public final BlockingQueue<Serializable> received;

    public Recorder() {
        this(SHARED);
    }

    public Recorder(BlockingQueue<Serializable> received) {
        this.received = received;
    }

    public static Recorder create() {
        return new Recorder(new LinkedBlockingQueue<>());
    }

    @Override
    public Object process(MsgFMessage message) {
        received.add(((ReceiveMsgFObjectMessage) message).getMsg());
        return Boolean.TRUE;
    }

    /** A Java-serialized message with the given body, as producers put it on the wire; a byte[] goes as it is. */
    public static byte[] bytes(Serializable body) throws IOException {
        if (body instanceof byte[]) {
            return (byte[]) body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(new ReceiveMsgFObjectMessage(body));
        }
        return out.toByteArray();
    }

    /** Waits at most 20 s until every expected body (each as often as named) has arrived; others are skipped. */
    public static void await(BlockingQueue<Serializable> queue, Serializable... expected) throws InterruptedException {
        List<Serializable> missing = new ArrayList<>(Arrays.asList(expected));
        long deadline = System.currentTimeMillis() + 20000;
        while (!missing.isEmpty() && System.currentTimeMillis() < deadline) {
            Serializable body = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            missing.remove(body);
        }
        assertTrue(missing.isEmpty(), "not received: " + missing);
    }
}
