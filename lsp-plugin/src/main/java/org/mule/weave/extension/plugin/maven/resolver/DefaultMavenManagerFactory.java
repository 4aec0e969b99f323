/*
 * Creates MavenManager instances, each from a newly built Maven configuration taken from the
 * injected builder provider. The caller owns each returned manager and has to close it.
 */
package org.mule.weave.extension.plugin.maven.resolver;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.mule.maven.client.api.model.MavenConfiguration;

/**
 * Default implementation for {@link MavenManagerFactory}
 */
public class DefaultMavenManagerFactory implements MavenManagerFactory {

    private final Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider;

    @Inject
    public DefaultMavenManagerFactory(Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider) {
        this.mavenConfigurationBuilderProvider = mavenConfigurationBuilderProvider;
    }

    @Override
    public MavenManager create() {
        // Builds the configuration with the builder's settings as given, which matches
        // create(false).
        return new DefaultMavenManager(this.mavenConfigurationBuilderProvider.get().build());
    }

    @Override
    public MavenManager create(boolean forceUpdate) {
        final MavenConfiguration.MavenConfigurationBuilder configurationBuilder = mavenConfigurationBuilderProvider.get();
        if (forceUpdate) {
            // Forces an update policy of "always", so remote metadata is checked again rather than
            // served from the local cache. When the flag is false, the builder is left unchanged.
            configurationBuilder.forcePolicyUpdateAlways(true);
        }
        return new DefaultMavenManager(configurationBuilder.build());
    }
}
