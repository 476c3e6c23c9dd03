package com.ai.aif.msgframe.common.model.impl;

/**
 * broker所在的集群与地址
 */
public class BrokerModel {
    private final String clusterName;
    private final String url;

    public BrokerModel(String clusterName, String url) {
        this.clusterName = clusterName;
        this.url = url;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getUrl() {
        return url;
    }
}
