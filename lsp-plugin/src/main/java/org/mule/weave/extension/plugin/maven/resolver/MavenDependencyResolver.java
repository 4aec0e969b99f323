package org.mule.weave.extension.plugin.maven.resolver;

import org.apache.maven.model.Model;
import org.eclipse.aether.graph.DependencyNode;
import org.mule.weave.extension.plugin.maven.resolver.strategy.MultiModuleResolutionResult;

/**
 * Resolves the dependencies of Maven models. Every failure is reported as MavenResolverException,
 * so callers handle a single checked type.
 */
public interface MavenDependencyResolver {

    /**
     * Resolves a dependency node including the transitive dependencies
     *
     * @param model The model to build the dependency node from
     * @param scopesToExclude Scopes to exclude while building the dependencies
     * @return A dependency node of the current model including all the resolved transitive dependencies
     */
    DependencyNode getDependencyNodeWithTransitive(Model model, String... scopesToExclude) throws MavenResolverException;

    /**
     * Retrieves a multi module resolution result including the models and their dependencies
     *
     * @param model The model to resolve the modules from
     * @param scopesToExclude Scopes to exclude while building the dependencies
     * @return The multi module resolution result of the current model
     */
    MultiModuleResolutionResult getMultiModuleResolutionResult(Model model, String... scopesToExclude) throws MavenResolverException;

}
