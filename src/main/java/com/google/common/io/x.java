/*
 * Declares an abstract class with no members, so it adds no behavior.
 */
package com.google.common.io;

public abstract class x {}
