/*
 * Converts a timeout in milliseconds into a java.time.Duration through Duration.ofMillis.
 */
package com.google.common.util.concurrent;

import java.time.Duration;

public abstract class L
{
  public static Duration a(final long timeoutMillis) {
    return Duration.ofMillis(timeoutMillis);
  }
}
