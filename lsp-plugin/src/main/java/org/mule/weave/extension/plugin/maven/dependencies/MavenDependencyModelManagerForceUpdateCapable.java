/*
 * Declares one asynchronous operation that loads a Maven dependency model, taking a flag that
 * requests a forced update.
 */
package org.mule.weave.extension.plugin.maven.dependencies;

import java.util.concurrent.CompletableFuture;

import org.mule.dx.platform.api.maven.MavenDependencyModel;

public interface MavenDependencyModelManagerForceUpdateCapable {

    CompletableFuture<MavenDependencyModel> loadModel(boolean forceUpdate);

}
