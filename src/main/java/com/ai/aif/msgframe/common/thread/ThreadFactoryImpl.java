package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryImpl implements ThreadFactory {
    private final AtomicInteger threadIndex = new AtomicInteger(0);
    private final String namePrefix;

    public ThreadFactoryImpl(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, namePrefix + "-" + threadIndex.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
