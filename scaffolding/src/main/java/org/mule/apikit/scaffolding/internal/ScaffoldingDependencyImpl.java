/*
 * Holds a dependency's coordinates and classifier exactly as given, nulls included. The fields are
 * final, so the values never change after construction.
 */
package org.mule.apikit.scaffolding.internal;

import org.mule.apikit.scaffolding.api.ScaffoldingDependency;

public class ScaffoldingDependencyImpl implements ScaffoldingDependency {
  private final String gav;
  private final String classifier;

  public ScaffoldingDependencyImpl(String gav, String classifier) {
    this.gav = gav;
    this.classifier = classifier;
  }

  @Override
  public String gav() {
    return gav;
  }

  @Override
  public String classifier() {
    return classifier;
  }
}
