package com.ai.aif.msgframe.common.message;

import java.io.Serializable;

/**
 * 同步消息的回复
 */
public class ReceiveMsgFObjectMessage extends MsgFMessage {
    private static final long serialVersionUID = 1L;

    private final Serializable msg;

    public ReceiveMsgFObjectMessage(Serializable msg) {
        this.msg = msg;
    }

    public Serializable getMsg() {
        return msg;
    }
}
