package org.mule.weave.extension.plugin.maven.resolver;

import java.io.File;

import org.apache.maven.model.Model;

/**
 * The MavenModelLoader is responsible for loading the effective and raw model of the pom files
 */
public interface MavenModelLoader {

    /**
     * Effective model that includes all the parent information
     *
     * @param pom Path to the pom file to load
     * @return A model
     */
    Model effectiveModel(File pom) throws MavenResolverException;

    /**
     * Only the model of the pom file without inherit from the parent pom files
     *
     * @param pom Path to the pom file to load
     * @return A model
     */
    Model rawModel(File pom) throws MavenResolverException;
}
