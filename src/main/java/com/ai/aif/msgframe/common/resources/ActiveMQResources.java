package com.ai.aif.msgframe.common.resources;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * activemq连接资源管理类：每个集群与地址共用一个已启动的连接
 */
public class ActiveMQResources {
    private final Map<String, Connection> connections = new HashMap<String, Connection>();

    private ActiveMQResources() {
    }

    private static class LazyHolder {
        private static final ActiveMQResources INSTANCE = new ActiveMQResources();
    }

    public static ActiveMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public synchronized Connection getConnection(String clusterName, String url, BrokerModel broker) throws JMSException {
        String key = clusterName + "_" + url;
        Connection conn = connections.get(key);
        if (conn == null) {
            conn = new ActiveMQConnectionFactory(url).createConnection();
            conn.start();
            connections.put(key, conn);
        }
        return conn;
    }

    /**
     * mqtt://host:port 即基于TCP的MQTT，每次返回一个新的已连接客户端
     */
    public MqttClient getMQTTConnection(String clusterName, String url, BrokerModel broker) throws MqttException {
        MqttClient client = new MqttClient(url.replace("mqtt://", "tcp://"), MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        return client;
    }
}
