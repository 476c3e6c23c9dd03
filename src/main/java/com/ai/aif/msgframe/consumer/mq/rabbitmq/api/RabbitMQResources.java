package com.ai.aif.msgframe.consumer.mq.rabbitmq.api;

import com.ai.aif.msgframe.consumer.mq.rabbitmq.RabbitMQConsumerModel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.ForgivingExceptionHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * rabbitmq连接资源管理类：每个broker地址(amqp://user:pass@host:port)共用一个连接
 */
public class RabbitMQResources {
    private final Map<String, Connection> connections = new HashMap<String, Connection>();

    private RabbitMQResources() {
    }

    private static class LazyHolder {
        private static final RabbitMQResources INSTANCE = new RabbitMQResources();
    }

    public static RabbitMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public synchronized Connection getConnection(RabbitMQConsumerModel model) throws Exception {
        Connection conn = connections.get(model.getUrl());
        if (conn == null) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(model.getUrl());
            // 消费者处理异常只记录日志，不关闭通道
            factory.setExceptionHandler(new ForgivingExceptionHandler());
            conn = factory.newConnection();
            connections.put(model.getUrl(), conn);
        }
        return conn;
    }
}
