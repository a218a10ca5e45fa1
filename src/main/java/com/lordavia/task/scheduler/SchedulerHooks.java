package com.lordavia.task.scheduler;

import async.TaskScheduler;
import async.action.Task;

/**
 * 异步任务调度回调
 */
public class SchedulerHooks {
	private static final SchedulerHooks instance = new SchedulerHooks();

	public static SchedulerHooks getInstance() {
		return instance;
	}

	/**
	 * Null makes MainScheduler fall back to its own main-looper scheduler.
	 */
	public TaskScheduler getScheduler() {
		return null;
	}

	public Task onSchedule(Task task) {
		return task;
	}
}
