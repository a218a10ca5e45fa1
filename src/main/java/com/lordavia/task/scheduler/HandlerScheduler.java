/*
 * Runs RxJava actions on the thread of an Android Handler. Each worker from createWorker shares
 * the scheduler's handler. schedule passes the action through the current
 * SchedulerHooks.onSchedule, wraps it in a ScheduledAction tracked by the worker, and posts it
 * with the requested delay. Cancelling a task, or unsubscribing its worker, removes the pending
 * callback from the handler.
 */
package com.lordavia.task.scheduler;

import rx.Subscription;
import rx.Scheduler;
import rx.functions.Action0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.Subscriptions;
import rx.subscriptions.CompositeSubscription;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * Android接口，使用异步时的任务调度
 */
public final class HandlerScheduler extends Scheduler {

	private final Handler handler;

	HandlerScheduler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public Worker createWorker() {
		return new HandlerWorker(handler);
	}

	/**
	 * Every task scheduled through this worker is tracked in one set, so unsubscribe() reaches all of
	 * them.
	 */
	static class HandlerWorker extends Worker {
		final Handler handler;
		private final CompositeSubscription disposables = new CompositeSubscription();

		HandlerWorker(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void unsubscribe() {
			disposables.unsubscribe();
		}

		@Override
		public boolean isUnsubscribed() {
			return disposables.isUnsubscribed();
		}

		@Override public Subscription schedule(Action0 action) {
			return schedule(action, 0, TimeUnit.MILLISECONDS);
		}

		@Override public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
			// Once the worker is unsubscribed it takes no new work and hands back an
			// already-unsubscribed subscription.
			if (disposables.isUnsubscribed()) {
				return Subscriptions.unsubscribed();
			}
			action = SchedulerProvider.getInstance().getHooks().onSchedule(action);

			final ScheduledAction scheduledAction = new ScheduledAction(action);

			// The two-way link lets the worker's set cancel the action, and drops the action from
			// the set when it completes or is cancelled.
			scheduledAction.addParent(disposables);
			disposables.add(scheduledAction);

			// The delay is converted to milliseconds, so 2 seconds posts with 2000 ms;
			// schedule(action) without a delay posts with 0.
			handler.postDelayed(scheduledAction, unit.toMillis(delayTime));

			// Drops the pending callback from the handler once the task is cancelled
			scheduledAction.add(Subscriptions.create(new Action0() {
				@Override public void call() {
					handler.removeCallbacks(scheduledAction);
				}
			}));

			return scheduledAction;
		}
	}
}
