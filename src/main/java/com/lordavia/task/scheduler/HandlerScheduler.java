package com.lordavia.task.scheduler;

import async.Cancellable;
import async.TaskScheduler;
import async.action.Task;
import async.internal.scheduling.ScheduledTask;
import async.cancel.DefaultHooks;
import async.cancel.DisposableSet;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * Android接口，使用异步时的任务调度
 */
public final class HandlerScheduler extends TaskScheduler {

	private final Handler handler;

	HandlerScheduler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public TaskWorker createWorker() {
		return new HandlerWorker(handler);
	}

	/**
	 * Every task scheduled through this worker is tracked in one set, so dispose() reaches all of
	 * them.
	 */
	static class HandlerWorker extends TaskWorker {
		final Handler handler;
		private final DisposableSet disposables = new DisposableSet();

		HandlerWorker(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void dispose() {
			disposables.dispose();
		}

		@Override
		public boolean isDisposed() {
			return disposables.isDisposed();
		}

		@Override public Cancellable schedule(Task action) {
			// Zero delay still posts to the back of the handler's queue rather than running
			// inline.
			return schedule(action, 0, TimeUnit.MILLISECONDS);
		}

		@Override public Cancellable schedule(Task action, long delayTime, TimeUnit unit) {
			// Once disposed, nothing is posted and an already-disposed handle is returned.
			if (disposables.isDisposed()) {
				return DefaultHooks.disposed();
			}
			// The hook may wrap or replace the task before it is posted.
			action = SchedulerProvider.getInstance().getHolder().onSchedule(action);

			final ScheduledTask scheduledAction = new ScheduledTask(action);

			scheduledAction.addParent(disposables);
			disposables.add(scheduledAction);

			// The delay is truncated to whole milliseconds, e.g. 1500 microseconds becomes 1 ms.
			handler.postDelayed(scheduledAction, unit.toMillis(delayTime));

			// Drops the pending callback from the handler once the task is cancelled
			scheduledAction.add(DefaultHooks.fromTask(new Task() {
				@Override public void call() {
					handler.removeCallbacks(scheduledAction);
				}
			}));

			return scheduledAction;
		}
	}
}
