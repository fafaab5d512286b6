// Replacement for ML Kit's MlKitException (ML Kit's models are native Android code that can't run here).
package com.google.mlkit.common;

public class MlKitException extends Exception {
  public MlKitException(String message, Throwable cause) {
    super(message, cause);
  }
}
