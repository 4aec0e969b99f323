/*
 * One resolve call that returns a project's resolved dependency graph, failing with Aether's or
 * the plugin's own resolution exception.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.mule.weave.extension.plugin.maven.resolver.MavenResolverException;

public interface ResolverStrategy {
  DependencyResult resolve() throws DependencyResolutionException, MavenResolverException;
}
