/*
 * Forwards three kinds of task submission to a ListeningExecutorService and returns the result
 * typed as a plain Future: a Runnable, a Runnable with a fixed result, or a Callable.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class D {
  public static Future a(ListeningExecutorService pool, Runnable task) {
    return pool.submit(task);
  }

  public static Future b(ListeningExecutorService pool, Runnable task, Object result) {
    return pool.submit(task, result);
  }

  public static Future c(ListeningExecutorService pool, Callable task) {
    return pool.submit(task);
  }
}
