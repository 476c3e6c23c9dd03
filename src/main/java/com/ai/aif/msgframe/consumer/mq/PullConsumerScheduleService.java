package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 拉取调度：start()在自己的线程上运行createTask()，shutdown()中断并停止它
 */
public abstract class PullConsumerScheduleService {
    private final AConsumerProviderModel model;
    protected final String subExpression;
    protected final Subscribes.Subscribe scribe;
    private String[] subclass;
    private IConsumerProcessor[] consumerProcessor;
    private ExecutorService executor;

    public PullConsumerScheduleService(AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
        this.model = model;
        this.subExpression = subExpression;
        this.scribe = scribe;
    }

    protected abstract Runnable createTask();

    public void start() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryImpl("PullMsgThread-" + getSubjectName()));
        executor.execute(createTask());
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public String[] getSubclass() {
        return subclass;
    }

    public void setSubclass(String... subclass) {
        this.subclass = subclass;
    }

    public IConsumerProcessor[] getConsumerProcessor() {
        return consumerProcessor;
    }

    public void setConsumerProcessor(IConsumerProcessor... consumerProcessor) {
        this.consumerProcessor = consumerProcessor;
    }

    public AConsumerProviderModel getModel() {
        return model;
    }

    public boolean isQueueType() {
        return model.isQueueType();
    }

    public String getSubjectName() {
        return model.getRealQueue();
    }

    public String getUrl() {
        return model.getUrl();
    }
}
