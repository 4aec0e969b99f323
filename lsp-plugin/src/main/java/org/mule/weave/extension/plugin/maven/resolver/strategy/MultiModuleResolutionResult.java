package org.mule.weave.extension.plugin.maven.resolver.strategy;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.aether.graph.DependencyNode;

/**
 * The aggregate result of resolving every module of a reactor independently.
 * <p>Unlike a single {@code DependencyResult}, this keeps each module's outcome
 * (success or failure) so that a failure in one module can be isolated from the rest
 * of the reactor, and exposes a flattened graph built from the modules that produced
 * a graph.
 */
public class MultiModuleResolutionResult {

  /**
   * One outcome per module, in the tree's pre-order.
   */
  private final List<ModuleResolutionOutcome> outcomes;
  private final DependencyNode flattenedRoot;

  public MultiModuleResolutionResult(List<ModuleResolutionOutcome> outcomes,
                                     DependencyNode flattenedRoot) {
    this.outcomes = outcomes;
    this.flattenedRoot = flattenedRoot;
  }

  public List<ModuleResolutionOutcome> getOutcomes() {
    return outcomes;
  }

  /**
   * @return a single dependency node tree, flattened across all the modules that
   * produced a graph
   */
  public DependencyNode getFlattenedRoot() {
    return flattenedRoot;
  }

  /**
   * Failed outcomes may still carry a partial graph, and that graph is part of the flattened root.
   */
  public List<ModuleResolutionOutcome> getFailedOutcomes() {
    return outcomes.stream()
            .filter(o -> !o.succeeded())
            .collect(Collectors.toList());
  }

  public boolean hasFailures() {
    return outcomes.stream().anyMatch(o -> !o.succeeded());
  }
}
