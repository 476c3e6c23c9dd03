package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

/**
 * 消费者模型：订阅、同步接收与取消订阅
 */
public interface ConsumerModel {

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass);

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass);

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass);

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass);

    Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException;

    void unsubscribe(String topicName, String tags) throws MsgFrameClientException;
}
