/*
 * Resolves the dependencies of one project by delegating to the multi-module strategy. It runs in
 * the context's own repository session and passes along the same excluded scopes.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import eu.maveniverse.maven.mima.context.Context;
import org.apache.maven.model.Model;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;

/**
 * Resolves the dependencies of a single project, in the context's own session.
 */
public class ProjectResolverStrategy implements ResolverStrategy {

  private final Model model;
  private final Context context;
  private final String[] scopesToExclude;

  public ProjectResolverStrategy(Model model, Context context, String[] scopesToExclude) {
    this.model = model;
    this.context = context;
    this.scopesToExclude = scopesToExclude;
  }

  @Override
  public DependencyResult resolve() throws DependencyResolutionException {
    // Passes null as the fourth constructor argument. The model and the excluded scopes go both to
    // the constructor and to resolve.
    return new MultiModuleProjectResolverStrategy(model, context, scopesToExclude, null)
            .resolve(context.repositorySystemSession(), model, scopesToExclude);
  }
}
