/*
 * Returns the scheduler from the hooks if it is non-null; otherwise returns a HandlerScheduler on
 * the main looper, built by the holder class on first use.
 */
package com.lordavia.task.scheduler;

import rx.Scheduler;

import android.os.Handler;
import android.os.Looper;

public class MainScheduler {

	public static Scheduler getMainScheduler() {
		Scheduler scheduler = SchedulerProvider.getInstance().getHooks().getScheduler();
		return scheduler != null ? scheduler : MainSchedulerHolder.instance;
	}

	private static class MainSchedulerHolder {
		static final Scheduler instance
				= new HandlerScheduler(new Handler(Looper.getMainLooper()));
	}
}
