/*
 * Forwards scheduling calls to a ListeningScheduledExecutorService and returns a ScheduledFuture:
 * one-shot Runnable (a) or Callable (b) runs after a delay, or repeating runs at a fixed rate (c)
 * or fixed delay (d).
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class E {
  public static ScheduledFuture a(ListeningScheduledExecutorService executor, Runnable runnable, long delay, TimeUnit unit) {
    return executor.schedule(runnable, delay, unit);
  }

  public static ScheduledFuture b(ListeningScheduledExecutorService executor, Callable callable, long delay, TimeUnit unit) {
    return executor.schedule(callable, delay, unit);
  }

  /**
   * Run starts are spaced by period from one start to the next, after the first waits
   * initialDelay.
   */
  public static ScheduledFuture c(ListeningScheduledExecutorService executor, Runnable runnable, long initialDelay, long period, TimeUnit unit) {
    return executor.scheduleAtFixedRate(runnable, initialDelay, period, unit);
  }

  /**
   * Here the delay is counted from the end of one run to the start of the next.
   */
  public static ScheduledFuture d(ListeningScheduledExecutorService executor, Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
    return executor.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
  }
}
