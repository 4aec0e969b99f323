/*
 * Reports the message when one was given, else the throwable's string form; with both null,
 * cause() returns the text "null".
 */
package org.mule.apikit.scaffolding.internal;

import org.mule.apikit.scaffolding.api.ScaffoldingError;

public class ScaffoldingErrorImpl implements ScaffoldingError {
  private final Throwable throwable;
  private final String message;

  public ScaffoldingErrorImpl(Throwable throwable, String message) {
    this.throwable = throwable;
    this.message = message;
  }

  @Override
  public String cause() {
    return message != null ? message : String.valueOf(throwable);
  }
}
