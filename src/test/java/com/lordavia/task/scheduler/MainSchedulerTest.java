/*
 * Tests that workers from MainScheduler run RxJava actions on the Android main looper. They check
 * that a delay is honoured, that zero-delay work is posted rather than run inline, and what each
 * kind of unsubscribe does. The record helper tags each run with the looper it ran on. Time moves
 * only through idleFor on the paused main looper.
 */
package com.lordavia.task.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;

@RunWith(RobolectricTestRunner.class)
public class MainSchedulerTest {
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    private Action0 record(final String name) {
        return new Action0() {
            @Override public void call() {
                // The tag shows whether the action ran on the main looper.
                ran.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
            }
        };
    }

    private void idleFor(long ms) {
        // Advances the simulated clock and runs every main-looper message that has come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void delayedWorkRunsOnMainLooperAfterItsDelay() {
        Scheduler.Worker worker = MainScheduler.getMainScheduler().createWorker();
        worker.schedule(record("delayed"), 300, TimeUnit.MILLISECONDS);

        // 200 ms is short of the 300 ms delay, so nothing may have run; the second idle brings the
        // total to 400 ms.
        idleFor(200);
        assertTrue(ran.isEmpty());
        idleFor(200);
        assertEquals(List.of("delayed@main"), ran);
    }

    @Test
    public void cancelledWorkNeverRuns() {
        Scheduler.Worker worker = MainScheduler.getMainScheduler().createWorker();

        // zero delay is posted, not run inline
        worker.schedule(record("now"));
        assertTrue(ran.isEmpty());
        // Idling for zero runs messages that are already due, without advancing the clock.
        idleFor(0);
        assertEquals(List.of("now@main"), ran);

        // a task unsubscribed before its time is removed
        Subscription cancelled = worker.schedule(record("cancelled"), 100, TimeUnit.MILLISECONDS);
        Subscription pending = worker.schedule(record("pending"), 100, TimeUnit.MILLISECONDS);
        // Only this task is cancelled; the other 100 ms task is still queued.
        cancelled.unsubscribe();
        // unsubscribing the worker drops what is still pending and refuses new work
        worker.unsubscribe();
        Subscription late = worker.schedule(record("late"));

        assertTrue(pending.isUnsubscribed());
        // Work scheduled on an unsubscribed worker returns a subscription that is already
        // unsubscribed.
        assertTrue(late.isUnsubscribed());
        idleFor(500);
        // After 500 ms neither 100 ms task nor the late one has run, so only the first entry
        // remains.
        assertEquals(List.of("now@main"), ran);

        // other workers are unaffected
        Scheduler.Worker other = MainScheduler.getMainScheduler().createWorker();
        // Unsubscribing one worker must not mark a new worker from the same scheduler as
        // unsubscribed.
        assertFalse(other.isUnsubscribed());
        other.schedule(record("other"));
        idleFor(0);
        assertEquals(List.of("now@main", "other@main"), ran);
    }
}
