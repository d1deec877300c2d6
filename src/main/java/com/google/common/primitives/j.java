/*
 * Declares an abstract class with no fields or methods and no behavior.
 */
package com.google.common.primitives;

public abstract class j {}
