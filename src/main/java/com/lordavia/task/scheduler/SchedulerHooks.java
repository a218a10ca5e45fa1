/*
 * Default hooks shared as one instance: getScheduler returns null, so MainScheduler uses its
 * main-looper scheduler, and onSchedule returns each task unchanged.
 */
package com.lordavia.task.scheduler;

import rx.Scheduler;
import rx.functions.Action0;

/**
 * 异步任务调度回调
 */
public class SchedulerHooks {
	private static final SchedulerHooks instance = new SchedulerHooks();

	public static SchedulerHooks getInstance() {
		return instance;
	}

	public Scheduler getScheduler() {
		return null;
	}

	public Action0 onSchedule(Action0 task) {
		return task;
	}
}
