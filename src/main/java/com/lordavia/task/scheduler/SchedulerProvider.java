/*
 * Keeps one process-wide reference to the SchedulerHooks that the schedulers consult.
 */
package com.lordavia.task.scheduler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 异步任务调度提供
 */
public final class SchedulerProvider {
    private static final SchedulerProvider instance = new SchedulerProvider();

    public static SchedulerProvider getInstance() {
        return instance;
    }

    private final AtomicReference<SchedulerHooks> hooks = new AtomicReference<>();

    SchedulerProvider() {
    }

    public SchedulerHooks getHooks() {
        if (hooks.get() == null) {
            // compareAndSet only fills an empty reference, so concurrent first calls all end up
            // reading the same hooks object.
            hooks.compareAndSet(null, SchedulerHooks.getInstance());
        }
        return hooks.get();

    }
}
