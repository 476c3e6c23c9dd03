package com.ai.aif.msgframe.common.route.impl;

/**
 * 路由到的目的地：主题名、队列或主题、第几个目的地，以及目的地配置
 */
public class DestinationInfo {
    private final String subjectName;
    private final boolean queueType;
    private final int index;
    private final Model model;

    public DestinationInfo(String subjectName, boolean queueType, int index, boolean order) {
        this.subjectName = subjectName;
        this.queueType = queueType;
        this.index = index;
        this.model = new Model(new Destination(order));
    }

    public String getSubjectName() {
        return subjectName;
    }

    public boolean isQueueType() {
        return queueType;
    }

    public int getIndex() {
        return index;
    }

    public Model getModel() {
        return model;
    }

    public static class Model {
        private final Destination destination;

        Model(Destination destination) {
            this.destination = destination;
        }

        public Destination getDestination() {
            return destination;
        }
    }

    public static class Destination {
        /**
         * 顺序消息
         */
        private final boolean order;

        Destination(boolean order) {
            this.order = order;
        }

        public boolean getOrder() {
            return order;
        }
    }
}
