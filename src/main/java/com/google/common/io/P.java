/*
 * Wraps an IOException in a new DirectoryIteratorException, the unchecked exception used during
 * directory iteration.
 */
package com.google.common.io;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;

public abstract class P {
  public static DirectoryIteratorException a(IOException ioException) {
    return new DirectoryIteratorException(ioException);
  }
}
