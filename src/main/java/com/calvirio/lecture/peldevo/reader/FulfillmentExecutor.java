package com.calvirio.lecture.peldevo.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Queue of fulfillment operations. They call the reader SDK, so each one is handed in turn to the
 * RMSDK executor and waited for there; pausing this executor holds back the queued fulfillments
 * without holding back the other RMSDK calls.
 */
public class FulfillmentExecutor extends PausableExecutor {

    private final PausableExecutor rmsdkExecutor;

    public FulfillmentExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, PausableExecutor rmsdkExecutor) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.rmsdkExecutor = rmsdkExecutor;
    }

    /**
     * The returned future completes when the operation has run on the RMSDK executor; a failure
     * there fails it too.
     */
    @Override
    public Future<?> submit(final Runnable operation) {
        return super.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    rmsdkExecutor.submit(operation).get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        });
    }
}
