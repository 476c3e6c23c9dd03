package com.ai.aif.msgframe.consumer.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 业务消息处理器；事务订阅时返回Boolean.FALSE表示消息回滚并重发
 */
public interface IConsumerProcessor {

    Object process(MsgFMessage message) throws Exception;
}
