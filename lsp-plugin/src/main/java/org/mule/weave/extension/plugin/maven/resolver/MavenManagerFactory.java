package org.mule.weave.extension.plugin.maven.resolver;

/**
 * Factory definition for {@link MavenManager}
 */
public interface MavenManagerFactory {

    /**
     * Creates a Maven manager
     */
    MavenManager create();

    /**
     * Creates a Maven manager forcing the update if specified
     */
    MavenManager create(boolean update);

}
