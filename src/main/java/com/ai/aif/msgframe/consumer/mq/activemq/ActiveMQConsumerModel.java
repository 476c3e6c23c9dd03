package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.transport.TransportListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息订阅类模型
 *
 */
public class ActiveMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {
    private static final Logger log = LoggerFactory.getLogger(ActiveMQConsumerModel.class);

    /**
     * Static and shared by every instance, keyed by connection, so a connection used by several
     * models gets one listener. That listener is built with whichever model ran init on the
     * connection first.
     */
    private static final Map<ActiveMQConnection, TransportListener> transportListeners = new ConcurrentHashMap<ActiveMQConnection, TransportListener>();
    /**
     * 消费者
     * 会话
     */
    private MessageConsumer consumer;
    /**
     * Created by getConsumer and shared with the push listener and the pull service, which commit
     * and roll back through it. unsubscribe closes it and sets it to null.
     */
    private Session session;
    /**
     * 订阅关系信息组
     */
    private Subscribes.Subscribe scribe;
    /**
     * 取消订阅时使用
     */
    private static Object lock = new Object();
    /**
     * 订阅
     * 只订阅一次，重复订阅将被忽略
     */
    protected final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * 定时任务
     */
    private PullConsumerScheduleService taskSchedule = null;
    /**
     * 与broker的连接
     */
    private Connection conn = null;

    /**
     * Passes only the broker and destination to the parent; the connection, session and consumer
     * are created later by init and getConsumer.
     */
    public ActiveMQConsumerModel(BrokerModel broker, DestinationInfo bo)
            throws Exception {
        super(broker, bo);
    }

    /**
     * If init fails, the flag is reset so a later call can retry. A failure in getConsumer or
     * setMessageListener is only logged and leaves started true, so every later subscribe call on
     * this instance is ignored.
     */
    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
        if (started.compareAndSet(false, true)) {
            try {
                init();
            } catch (Exception e) {
                log.error("添加activemq生产者与broker的连接监听失败", e);
                // 未连上broker：允许再次订阅
                started.set(false);
                return;
            }
            // Must be set before getConsumer, which reads getScribe().getTransaction() to decide
            // whether the session is transacted.
            this.scribe = scribe;

            try {
                final MessageConsumer mc = getConsumer();
                mc.setMessageListener(new MessageListener() {
                    // Captures the session current at registration, so commit and rollback keep
                    // using the session the consumer was built on even after unsubscribe sets the
                    // field to null.
                    Session listenerSession = session;

                    /**
                     * 消息触发回调函数
                     * 如果是事务session,需要处理事务---如何处理消息报错
                     */
                    @Override
                    public void onMessage(Message msg) {
                        String consumerId = null;
                        try {
                            // Only ActiveMQ's own consumer class exposes an id; with any other
                            // implementation processMsg receives null.
                            if (mc instanceof ActiveMQMessageConsumer) {
                                consumerId = ((ActiveMQMessageConsumer) mc)
                                        .getConsumerId().toString();
                            }
                            Object consumeResult = processMsg(MessageCovertUtil.transActiveMQMessage(msg), consumerId, null, subclass);

                            // Finishes the transaction only when the subscription asks for
                            // transactions and the session really is transacted. A result of
                            // Boolean false rolls back so the broker redelivers; anything else,
                            // including null or a non-Boolean, commits. Example: Boolean.FALSE
                            // leads to rollback, while "ok" leads to commit.
                            if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) {
                                if (null != consumeResult && consumeResult instanceof Boolean && !(Boolean) consumeResult) {
                                    listenerSession.rollback();
                                } else {
                                    listenerSession.commit();
                                }
                            }
                        } catch (Exception ex) {
                            // Because the exception is caught here, the listener returns normally.
                            // In a non-transacted AUTO_ACKNOWLEDGE session the message therefore
                            // counts as consumed and is not redelivered.
                            log.error("处理消息失败，失败原因" + ActiveMQConsumerModel.this, ex);
                            try {
                                //消息进行处理过程中如果有异常将回滚，并且消息将重发，然后继续进行处理
                                if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) {
                                    listenerSession.rollback();
                                }
                            } catch (JMSException e) {
                                log.error("处理消息失败，回滚异常,consumer={}", ActiveMQConsumerModel.this, e);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                log.error("订阅消息失败：" + this, e);
            }
        }
    }

    /**
     * Created only on the MQTT pull path; unsubscribe shuts it down and sets it to null.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;
    /**
     * MQTT拉取的客户端，取消订阅时断开
     */
    private volatile MqttClient mqttClient = null;

    /**
     * 拉取模式订阅
     */
    @Override
    public void pullSubscribe(final String tags, Subscribes.Subscribe scribe, final String... subclass) {
        if (started.compareAndSet(false, true)) {
            try {
                init();
            } catch (Exception e) {
                log.error("添加activemq生产者与broker的连接监听失败", e);
                // 未连上broker：允许再次订阅
                started.set(false);
                return;
            }
            this.scribe = scribe;
            //MQTT消息格式的拉取
            if (super.getUrl().contains("mqtt://")) {
                final int count = 1;
                // One thread, with one task scheduled once (not repeating) 5000 ms later.
                if (scheduledThreadPoolExecutor == null) {
                    scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(count,
                            new ThreadFactoryImpl("PullMsgThread-" + this.getDestinationInfo().getSubjectName()));
                    for (int i = 0; i < count; i++) {
                        scheduledThreadPoolExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Assigned to the volatile field so that unsubscribe, running
                                    // on another thread, sees the client and can disconnect it.
                                    mqttClient = ActiveMQResources.getInstance()
                                            .getMQTTConnection(getClusterName(), getUrl(), getBroker());
                                    mqttClient.setCallback(new MqttCallback() {
                                        /**
                                         * mqtt 连接断开消息
                                         * @param throwable
                                         */
                                        @Override
                                        public void connectionLost(Throwable throwable) {

                                        }

                                        /**
                                         * mqtt 消息到达
                                         * 处理到达的消息
                                         * @param s
                                         * @param mqttMessage
                                         * @throws Exception
                                         */
                                        @Override
                                        public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                                            // Here the consumer id comes from the subscription
                                            // config, since there is no JMS consumer. The payload
                                            // is expected to be a JDK-serialized MsgFMessage.
                                            // Processing errors are only logged, so messageArrived
                                            // returns normally; in Paho an exception thrown from
                                            // this method would shut the client down.
                                            String consumerId = ActiveMQConsumerModel.this.scribe.getConsumerId();
                                            try {
                                                MsgFMessage msg = new JdkSerialize().deSerialize(mqttMessage.getPayload());
                                                processMsg(msg, consumerId, null, subclass);

                                            } catch (Exception e) {
                                                log.error("消费业务处理异常", e);
                                            }
                                        }

                                        /**
                                         * mqtt 生产方回调函数
                                         * @param iMqttDeliveryToken
                                         */
                                        @Override
                                        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                                        }
                                    });

                                    // Uses the method's scribe parameter. waitForCompletion blocks
                                    // this pool thread until the broker answers the subscribe. Any
                                    // failure is only printed, and the task is not scheduled
                                    // again.
                                    IMqttToken mqttToken = mqttClient.subscribeWithResponse(scribe.getSubDestination());
                                    //消息订阅，阻塞
                                    mqttToken.waitForCompletion();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 5000, TimeUnit.MILLISECONDS);
                    }
                }
                // Returns so that the JMS pull service below is not started for MQTT.
                return;
            }

            try {
                // The service gets the same consumer and session as this model and commits or
                // rolls back through that session.
                taskSchedule = new ActiveMQPullConsumerScheduleService(getConsumer(), this.session, this, tags, this.scribe);
                taskSchedule.setSubclass(subclass);
                taskSchedule.start();
            } catch (RemoteException e) {
                log.error("订阅消息失败：" + this, e);
            }
        }
    }

    /**
     * 同步模式下接收消息
     */
    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        // Each call opens its own session and closes it in finally, which also closes the reply
        // consumer created on it.
        MessageConsumer consumer = null;
        Session replySession = null;
        try {
            // Opens the connection lazily when no subscribe has run init yet.
            if (this.conn == null) {
                this.conn = ActiveMQResources.getInstance().getConnection(getClusterName(), getUrl(), getBroker());
            }
            // getScribe() must be non-null here, so a subscribe call or setScribe has to come
            // first.
            replySession = this.conn.createSession(this.getScribe().getTransaction(), Session.AUTO_ACKNOWLEDGE);
            consumer = this.getReplyConsumer(replySession, messageId);
            // The timeout follows JMS receive(long): 0 waits with no limit, and a null result
            // means the time ran out.
            Message activeMQBytesMessage = consumer.receive(timeout);
            if (activeMQBytesMessage == null) {
                throw new MsgFrameClientException("同步消息：" + messageId + "请求超时，超时时间：" + timeout);
            }
            // 事务会话先提交，关闭时回复不再回到队列
            if (replySession.getTransacted()) {
                // The commit happens before conversion, so a later conversion or cast failure does
                // not put the reply back on the queue.
                replySession.commit();
            }
            // 转换此次请求的回复消息
            ReceiveMsgFObjectMessage receiveMsg = (ReceiveMsgFObjectMessage) MessageCovertUtil
                    .transActiveMQMessage(activeMQBytesMessage);
            return receiveMsg.getMsg();
        } catch (JMSException e) {
            throw new MsgFrameClientException("ActiveMQ发生错误", e);
        } finally {
            // 关闭会话时一并关闭其消费者
            if (replySession != null) {
                try {
                    replySession.close();
                } catch (JMSException e) {
                    // An exception thrown from finally replaces any exception already raised in
                    // the try block.
                    throw new MsgFrameClientException("ActiveMQ发生错误", e);
                }
            }
        }
    }

    /**
     * 获取reply
     * 队列消费者
     *
     * @param replySession
     * @param messageId
     * @return
     * @throws JMSException
     * @throws MsgFrameClientException
     */
    private MessageConsumer getReplyConsumer(Session replySession, String messageId)
            throws JMSException, MsgFrameClientException {
        MessageConsumer consumer = null;
        // Replies are read from the queue named after the real queue plus "_reply", selected by
        // the msg_message_id property. Example: messageId a'b gives the selector msg_message_id =
        // 'a''b'; a null id becomes the text "null".
        if (this.isQueueType()) {
            // 创建消息消费者，选择器中的单引号需转义
            consumer = replySession.createConsumer(
                    replySession.createQueue(
                            this.getRealQueue() + "_reply"),
                    "msg_message_id = '" + String.valueOf(messageId).replace("'", "''") + "'");
        } else {
            throw new MsgFrameClientException("主题不支持同步消息" + this);
        }
        return consumer;
    }

    /**
     * 获取消息消费者
     * 创建session
     * 创建目的地
     * 创建消息消费者
     *
     * @return
     * @throws RemoteException
     */
    private MessageConsumer getConsumer() throws RemoteException {
        // Built only once; later calls return the same consumer until unsubscribe sets it to null.
        // Requires conn from init, which stays null for MQTT URLs.
        if (consumer == null) {
            try {
                this.session = this.conn.createSession(this.getScribe().getTransaction(), Session.AUTO_ACKNOWLEDGE);
                String realQueueName = this.getRealQueue();
                // 消费者是独占的
                if (this.getDestinationInfo().getModel().getDestination().getOrder()) {
                    // For ordered destinations the ActiveMQ exclusive-consumer option is appended,
                    // so the broker delivers to one consumer at a time. Example: ORDERS becomes
                    // ORDERS?consumer.exclusive=true.
                    realQueueName = realQueueName + "?consumer.exclusive=true";
                }
                Destination destination;
                if (this.getDestinationInfo().isQueueType()) {
                    destination = this.session.createQueue(realQueueName);
                } else {
                    destination = this.session.createTopic(realQueueName);
                }

                consumer = this.session.createConsumer(destination);

            } catch (JMSException e) {
                // Wrapped as RemoteException, which is what the subscribe methods catch and log.
                throw new RemoteException("activemq网络异常" + this, e);
            }
        }
        return consumer;
    }

    private void init() throws Exception {
        // MQTT subscriptions use their own client, so no JMS connection or transport listener is
        // set up for them.
        if (this.getUrl().contains("mqtt://")) {
            return;
        }
        this.conn = ActiveMQResources.getInstance().getConnection(getClusterName(), getUrl(), getBroker());

        // Only an ActiveMQConnection accepts a transport listener. The map entry marks the
        // connection as done, so later models sharing it add no second listener.
        if (!transportListeners.containsKey(conn) && conn instanceof ActiveMQConnection) {
            // 每个连接只注册一次传输监听器
            ActiveMQConnection activeMQConnection = (ActiveMQConnection) conn;
            TransportListener transportListener = new MsgTransportListenerImpl(this);
            activeMQConnection.addTransportListener(transportListener);
            transportListeners.put(activeMQConnection, transportListener);
        }
    }

    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    public void setScribe(Subscribes.Subscribe scribe) {
        this.scribe = scribe;
    }

    /**
     * Same flow as the string-based pull variant, but with no MQTT branch, and the service is
     * given processors instead of subclass names.
     */
    @Override
    public void pullSubscribe(final String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {

        if (started.compareAndSet(false, true)) {
            try {
                init();
            } catch (Exception e) {
                log.error("添加activemq生产者与broker的连接监听失败", e);
                // 未连上broker：允许再次订阅
                started.set(false);
                return;
            }
            this.scribe = scribe;
            try {
                taskSchedule = new ActiveMQPullConsumerScheduleService(getConsumer(), this.session, this, tags, this.scribe);
                taskSchedule.setConsumerProcessor(subclass);
                taskSchedule.start();
            } catch (RemoteException e) {
                log.error("订阅消息失败：" + this, e);
            }
        }
    }

    /**
     * Identical to the string-based push variant except that processMsg receives the processor
     * objects.
     */
    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
        if (started.compareAndSet(false, true)) {
            try {
                init();
            } catch (Exception e) {
                log.error("添加activemq生产者与broker的连接监听失败", e);
                // 未连上broker：允许再次订阅
                started.set(false);
                return;
            }
            this.scribe = scribe;

            try {
                final MessageConsumer mc = getConsumer();
                mc.setMessageListener(new MessageListener() {
                    Session listenerSession = session;

                    /**
                     * 消息触发回调函数
                     * 如果是事务session,需要处理事务---如何处理消息报错
                     */
                    @Override
                    public void onMessage(Message msg) {
                        String consumerId = null;
                        try {
                            if (mc instanceof ActiveMQMessageConsumer) {
                                consumerId = ((ActiveMQMessageConsumer) mc)
                                        .getConsumerId().toString();
                            }
                            Object consumeResult = processMsg(MessageCovertUtil.transActiveMQMessage(msg), consumerId, null, subclass);
                            if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) {
                                if (null != consumeResult && consumeResult instanceof Boolean && !(Boolean) consumeResult) {
                                    listenerSession.rollback();
                                } else {
                                    listenerSession.commit();
                                }
                            }
                        } catch (Exception ex) {
                            log.error("处理消息失败，失败原因" + ActiveMQConsumerModel.this, ex);
                            try {
                                //消息进行处理过程中如果有异常将回滚，并且消息将重发，然后继续进行处理
                                if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) {
                                    listenerSession.rollback();
                                }
                            } catch (JMSException e) {
                                log.error("处理消息失败，回滚异常,consumer={}", ActiveMQConsumerModel.this, e);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                log.error("订阅消息失败：" + this, e);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void unsubscribe(final String topicName, String tags) throws MsgFrameClientException {
        try {
            // shutdownNow also cancels the delayed MQTT task if it has not run yet.
            if (scheduledThreadPoolExecutor != null) {
                scheduledThreadPoolExecutor.shutdownNow();
                scheduledThreadPoolExecutor = null;
            }
            if (mqttClient != null) {
                // The client is disconnected before close.
                mqttClient.disconnect();
                mqttClient.close();
                mqttClient = null;
            }
            if (consumer != null && session != null) {
                // The lock is static, so unsubscribes of all instances run one at a time. The pull
                // service is stopped before its consumer and session are closed. The inner
                // re-check stops a second caller from closing them again.
                synchronized (lock) {
                    if (taskSchedule != null) {
                        taskSchedule.shutdown();
                        taskSchedule = null;
                    }
                    if (consumer != null && session != null) {
                        consumer.close();
                        session.close();
                        consumer = null;
                        session = null;
                    }
                }
            }
        } catch (JMSException | MqttException e) {
            // Errors are only logged, and steps after the failing one are skipped. For example, if
            // the MQTT disconnect throws, the consumer and session stay open.
            log.error("消费者停止消费出现异常", e);
        }
    }
}
