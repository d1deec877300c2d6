/*
 * Builds and returns a new FileSystemException from a file, other file and reason.
 */
package com.google.common.io;

import java.nio.file.FileSystemException;

public abstract class M {
  public static FileSystemException a(String file, String other, String reason) {
    return new FileSystemException(file, other, reason);
  }
}
