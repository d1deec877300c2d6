/*
 * Declares one static method, a, whose body is empty and does nothing.
 */
package com.google.common.io;

public abstract class N
{
  public static void a() {
  }
}
