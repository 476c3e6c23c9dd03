package com.ai.aif.msgframe.common.message;

import java.io.Serializable;

/**
 * 交给消息处理器的消息
 */
public class MsgFMessage implements Serializable {
    private static final long serialVersionUID = 1L;
}
