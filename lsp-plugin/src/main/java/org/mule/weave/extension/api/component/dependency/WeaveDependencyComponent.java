package org.mule.weave.extension.api.component.dependency;

import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.weave.extension.api.component.WeaveComponent;

/**
 * Resolves the project's dependencies.
 */
public interface WeaveDependencyComponent extends WeaveComponent {

    DependencyArtifact[] dependencies();

    /**
     * The version of the language the dependencies bring.
     */
    String dwVersion();

    /**
     * The resolved dependency tree, or null before the first resolution.
     */
    MavenDependencyModel rootDependencyModel();

    default void reload() {
        reload(false);
    }

    default void reload(boolean forceUpdate) {
        reload();
    }
}
