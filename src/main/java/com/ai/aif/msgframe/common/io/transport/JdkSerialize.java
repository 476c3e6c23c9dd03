package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * JDK序列化：消息体是Java序列化的MsgFMessage
 */
public class JdkSerialize {

    public MsgFMessage deSerialize(byte[] bytes) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (MsgFMessage) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("消息反序列化失败", e);
        }
    }
}
