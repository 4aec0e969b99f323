package org.mule.weave.extension.plugin.maven.resolver;

import java.io.Closeable;

/**
 * Manager to handle the creation and freeing the resources
 */
public interface MavenManager extends Closeable {

    /**
     * Retrieves the Maven dependency resolver.
     *
     * @return The Maven dependency resolver.
     */
    MavenDependencyResolver getDependencyResolver();

    /**
     * Retrives the Maven model loader
     *
     * @return The Maven model loader
     */
    MavenModelLoader getMavenModelLoader();

}
