/*
 * Uses one resolver Context to read Maven models and resolve dependencies. rawModel parses a
 * single pom file without inheritance. effectiveModel builds the full model through
 * MavenModelReader. The two resolve methods choose a resolver strategy and hand it effectiveModel
 * as the loader for module poms. The context is shared by every call and stays usable until close.
 */
package org.mule.weave.extension.plugin.maven.resolver;

import eu.maveniverse.maven.mima.context.Context;
import eu.maveniverse.maven.mima.extensions.mmr.MavenModelReader;
import eu.maveniverse.maven.mima.extensions.mmr.ModelRequest;
import eu.maveniverse.maven.mima.extensions.mmr.ModelResponse;

import java.io.File;
import java.io.IOException;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.DefaultModelReader;
import org.apache.maven.model.io.ModelReader;
import org.eclipse.aether.graph.DependencyNode;
import org.mule.weave.extension.plugin.maven.resolver.strategy.MultiModuleProjectResolverStrategy;
import org.mule.weave.extension.plugin.maven.resolver.strategy.MultiModuleResolutionResult;
import org.mule.weave.extension.plugin.maven.resolver.strategy.ProjectResolverStrategy;
import org.mule.weave.extension.plugin.maven.resolver.strategy.ResolverStrategy;

/**
 * An implementation of the {@link MavenDependencyResolver} that uses the Maven resolver library.
 */
public class MavenResolverModelLoader implements MavenDependencyResolver, MavenModelLoader, AutoCloseable {

    /**
     * Shared by every strategy and model reader created here; closing it ends use of this loader.
     */
    private Context context;
    private final ModelReader rawModelReader;

    public MavenResolverModelLoader(Context context) {
        this.context = context;
        // A plain pom parser that does no parent merging or interpolation; rawModel relies on
        // this.
        this.rawModelReader = new DefaultModelReader();
    }

    @Override
    public DependencyNode getDependencyNodeWithTransitive(Model model, String... scopesToExclude) throws MavenResolverException {
        try {
            ResolverStrategy resolverStrategy;
            // Packaging "pom" is treated as a multi-module aggregator whose modules are loaded as
            // effective models; any other packaging is resolved as a single project.
            if (model.getPackaging().equals("pom")) {
                resolverStrategy = new MultiModuleProjectResolverStrategy(model, context, scopesToExclude, (pomFile) -> effectiveModel(pomFile));
            } else {
                resolverStrategy = new ProjectResolverStrategy(model, context, scopesToExclude);
            }

            return resolverStrategy.resolve().getRoot();
        } catch (MavenResolverException e) {
            throw e;
        } catch (Exception e) {
            throw new MavenResolverException(e);
        }
    }

    @Override
    public Model effectiveModel(File pom) throws MavenResolverException {
        try {
            MavenModelReader mmr = new MavenModelReader(context);
            // A new reader is built per call on the shared context; the response's effective model
            // includes parent information.
            ModelResponse response = mmr.readModel(ModelRequest.builder().setPomFile(pom.toPath()).build());
            Model effectiveModel = response.getEffectiveModel();
            // The file is attached to the returned model so later code can find the pom it came
            // from.
            effectiveModel.setPomFile(pom);
            return effectiveModel;
        } catch (Exception e) {
            throw new MavenResolverException(e);
        }
    }

    @Override
    public MultiModuleResolutionResult getMultiModuleResolutionResult(Model model, String... scopesToExclude) throws MavenResolverException {
        try {
            // Always uses the multi-module strategy, whatever the model's packaging.
            MultiModuleProjectResolverStrategy strategy = new MultiModuleProjectResolverStrategy(model, context, scopesToExclude, (pomFile) -> effectiveModel(pomFile));
            return strategy.resolveModules();
        } catch (MavenResolverException e) {
            throw e;
        } catch (Exception e) {
            throw new MavenResolverException(e);
        }
    }

    @Override
    public Model rawModel(File pom) throws MavenResolverException {
        // The existence check gives a clear message naming the absolute path instead of a bare
        // read error.
        if (!pom.exists()) {
            throw new MavenResolverException(new IllegalArgumentException("POM file does not exist: " + pom.getAbsolutePath()));
        }
        try {
            // No reader options are passed; the file is attached afterwards, as in effectiveModel.
            Model model = rawModelReader.read(pom, null);
            model.setPomFile(pom);
            return model;
        } catch (MavenResolverException e) {
            throw e;
        } catch (Exception e) {
            throw new MavenResolverException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // After this, any call that uses the context can fail.
        context.close();
    }
}
