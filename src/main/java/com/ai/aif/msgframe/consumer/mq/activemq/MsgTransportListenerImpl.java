package com.ai.aif.msgframe.consumer.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * activemq连接的传输监听：记录连接异常、中断与恢复
 */
public class MsgTransportListenerImpl implements TransportListener {
    private static final Logger log = LoggerFactory.getLogger(MsgTransportListenerImpl.class);
    private final ActiveMQConsumerModel model;

    public MsgTransportListenerImpl(ActiveMQConsumerModel model) {
        this.model = model;
    }

    @Override
    public void onCommand(Object command) {
    }

    @Override
    public void onException(IOException error) {
        log.error("activemq连接异常：" + model, error);
    }

    @Override
    public void transportInterupted() {
        log.warn("activemq连接中断：" + model);
    }

    @Override
    public void transportResumed() {
        log.info("activemq连接恢复：" + model);
    }
}
