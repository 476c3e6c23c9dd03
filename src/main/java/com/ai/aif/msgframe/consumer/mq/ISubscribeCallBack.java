package com.ai.aif.msgframe.consumer.mq;

/**
 * 新建的消费者交给回调去订阅并启动
 */
public interface ISubscribeCallBack<T> {

    void startSubscribe(T consumer);
}
