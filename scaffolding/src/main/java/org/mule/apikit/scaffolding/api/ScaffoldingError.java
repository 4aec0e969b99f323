package org.mule.apikit.scaffolding.api;

public interface ScaffoldingError {

  /**
   * What went wrong, as told to the user.
   */
  String cause();
}
