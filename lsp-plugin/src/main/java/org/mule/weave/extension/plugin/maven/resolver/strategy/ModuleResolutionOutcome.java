package org.mule.weave.extension.plugin.maven.resolver.strategy;

import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;

/**
 * The result of resolving the dependencies of a single reactor module.
 * <p>A module resolves independently of its siblings, so a failing module does not
 * abort resolution of the rest of the reactor. Each outcome captures the
 * {@link DependencyResult}, if any, and the {@link DependencyResolutionException}
 * that caused a failure, if any.
 */
public class ModuleResolutionOutcome {

  private final BuildModel module;
  private final DependencyResult result;
  private final DependencyResolutionException error;

  private ModuleResolutionOutcome(BuildModel module, DependencyResult result, DependencyResolutionException error) {
    this.module = module;
    this.result = result;
    this.error = error;
  }

  public static ModuleResolutionOutcome success(BuildModel module, DependencyResult result) {
    return new ModuleResolutionOutcome(module, result, null);
  }

  /**
   * error must not be null. The partial result is kept only when it has a root, so a non-null
   * getResult() always carries a graph.
   */
  public static ModuleResolutionOutcome failure(BuildModel module, DependencyResolutionException error) {
    // Keep the partially collected graph attached to the failure when present.
    DependencyResult partial = error.getResult() != null && error.getResult().getRoot() != null
            ? error.getResult()
            : null;
    return new ModuleResolutionOutcome(module, partial, error);
  }

  public BuildModel getModule() {
    return module;
  }

  /**
   * @return the collected graph, or {@code null} when no graph could be collected at all
   */
  public DependencyResult getResult() {
    return result;
  }

  /**
   * @return the resolution failure, or {@code null} when the module resolved successfully
   */
  public DependencyResolutionException getError() {
    return error;
  }

  /**
   * Success means only that no error was recorded; a failure may still carry a partial graph.
   */
  public boolean succeeded() {
    return error == null;
  }
}
