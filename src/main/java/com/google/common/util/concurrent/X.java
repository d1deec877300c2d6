/*
 * Declares an abstract class with no members, so it adds no behavior.
 */
package com.google.common.util.concurrent;

public abstract class X
{
}
