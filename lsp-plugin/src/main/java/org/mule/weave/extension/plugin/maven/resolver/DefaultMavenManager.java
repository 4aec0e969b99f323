/*
 * Bundles a dependency resolver and a model loader behind one closeable handle. Both getters
 * return the same MavenResolverModelLoader, which is built once from the Maven configuration
 * inside a resolver runtime context. close hands that loader off once and closes it. After close,
 * both getters return null.
 */
package org.mule.weave.extension.plugin.maven.resolver;

import eu.maveniverse.maven.mima.context.ContextOverrides;
import eu.maveniverse.maven.mima.context.Runtimes;

import java.util.concurrent.atomic.AtomicReference;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.weave.extension.plugin.maven.resolver.utils.ContextOverridesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an composite of services that allows you get the dependencies of a model
 */
public class DefaultMavenManager implements MavenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMavenManager.class);

    /**
     * An atomic reference, so that concurrent or repeated close calls close the loader only once.
     */
    private final AtomicReference<MavenResolverModelLoader> mavenResolverModelLoader;

    public DefaultMavenManager(MavenConfiguration mavenConfiguration) {
        this.mavenResolverModelLoader = new AtomicReference<>(createMavenResolverModelLoader(mavenConfiguration));
    }

    @Override
    public MavenDependencyResolver getDependencyResolver() {
        return mavenResolverModelLoader.get();
    }

    @Override
    public MavenModelLoader getMavenModelLoader() {
        return mavenResolverModelLoader.get();
    }

    private MavenResolverModelLoader createMavenResolverModelLoader(MavenConfiguration mavenConfiguration) {
        ContextOverrides.Builder builder = ContextOverridesFactory.create(mavenConfiguration, LOGGER);
        // The caller's context class loader is saved and restored in finally, so the calling
        // thread is left unchanged even when runtime creation throws.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The runtime is created with the plugin class loader as context class loader
            Thread.currentThread().setContextClassLoader(MavenResolverModelLoader.class.getClassLoader());
            ContextOverrides contextOverrides = builder.build();
            // The runtime is looked up and created while the plugin's class loader is the context
            // loader.
            return new MavenResolverModelLoader(Runtimes.INSTANCE.getRuntime().create(contextOverrides));
        } finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    @Override
    public void close() {
        // getAndSet(null) hands ownership to exactly one caller; later calls see null and do
        // nothing.
        MavenResolverModelLoader toClose = mavenResolverModelLoader.getAndSet(null);
        if (toClose != null) {
            try {
                // Close failures are swallowed so that close never throws, even though the
                // interface allows IOException.
                toClose.close();
            } catch (Exception e) {

            }
        }
    }
}
