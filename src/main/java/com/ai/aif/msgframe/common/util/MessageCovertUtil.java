package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * 各MQ的消息体转换为MsgFMessage
 */
public class MessageCovertUtil {

    public static MsgFMessage transActiveMQMessage(Message message) throws JMSException, ConsumerException {
        BytesMessage bytesMessage = (BytesMessage) message;
        byte[] body = new byte[(int) bytesMessage.getBodyLength()];
        bytesMessage.readBytes(body);
        try {
            return new JdkSerialize().deSerialize(body);
        } catch (IOException e) {
            throw new ConsumerException("ActiveMQ消息转换失败", e);
        }
    }

    public static MsgFMessage transKafkaMessage(byte[] body) throws IOException {
        return new JdkSerialize().deSerialize(body);
    }

    public static MsgFMessage transRabbitMQMessage(byte[] body) throws IOException {
        return new JdkSerialize().deSerialize(body);
    }
}
