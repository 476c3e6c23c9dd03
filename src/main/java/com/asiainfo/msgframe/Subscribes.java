package com.asiainfo.msgframe;

/**
 * 订阅配置
 */
public class Subscribes {

    /**
     * 一条订阅关系
     */
    public static class Subscribe {
        private final String consumerId;
        private final String subDestination;
        private final boolean transaction;

        public Subscribe(String consumerId, String subDestination, boolean transaction) {
            this.consumerId = consumerId;
            this.subDestination = subDestination;
            this.transaction = transaction;
        }

        public String getConsumerId() {
            return consumerId;
        }

        public String getSubDestination() {
            return subDestination;
        }

        public boolean getTransaction() {
            return transaction;
        }
    }
}
