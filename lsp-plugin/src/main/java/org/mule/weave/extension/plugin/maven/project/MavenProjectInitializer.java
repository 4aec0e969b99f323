/*
 * Detects and sets up DataWeave library projects built with Maven. supports reads the raw pom.xml
 * in the project home, plus any models BuildModelFactory loads from it, and accepts the project if
 * one of them has "dw-library" packaging. initialize then reads the effective model and fills the
 * descriptor builder. Each of the two calls creates its own MavenManager from the injected factory
 * and closes it before returning.
 */
package org.mule.weave.extension.plugin.maven.project;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.maven.model.Model;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.resolver.MavenManagerFactory;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializer that creates a resolve project for a maven project
 */
public class MavenProjectInitializer implements ProjectInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MavenProjectInitializer.class);
    public static final String MAVEN_NATURE = Nature.nature("MAVEN");

    /**
     * Resolved on each call, so every supports or initialize call works with a fresh factory
     * result and its own manager.
     */
    private Provider<MavenManagerFactory> mavenManagerFactoryProvider;

    @Inject
    public MavenProjectInitializer(Provider<MavenManagerFactory> mavenManagerFactoryProvider) {
        this.mavenManagerFactoryProvider = mavenManagerFactoryProvider;
    }

    @Override
    public boolean supports(ProjectMetadata projectMetadata) {
        // The pom is looked up only at the project home, so a missing pom.xml means the project is
        // not supported without attempting any Maven work.
        File pomPath = getPomFile(projectMetadata.home());
        if (pomPath.exists()) {
            try {
                BuildModel buildModel = buildModel(pomPath);
                // Any failure while loading models, such as a malformed pom, is logged and
                // reported as unsupported rather than thrown to the caller.
                return isWeavePom(buildModel);
            } catch (Exception e) {
                LOGGER.error("Error loading POM model from '{}', project is not supported by the Maven initializer.", pomPath.getAbsolutePath(), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Reads raw models, without parent inheritance, which is enough to inspect packaging. Other
     * poms are loaded through the same manager's raw loader, so the manager must stay open until
     * createBuildModel returns; the finally block closes it only after that.
     */
    private BuildModel buildModel(File pomPath) {
        MavenManager mavenManager = mavenManagerFactoryProvider.get().create();
        try {
            Model rootModel = mavenManager.getMavenModelLoader().rawModel(pomPath);
            return BuildModelFactory.createBuildModel(rootModel,
                    (file) -> mavenManager.getMavenModelLoader().rawModel(file)
                    , new ArrayList<>());
        } finally {
            // A failure to close is ignored so that it cannot hide the model that was built or the
            // exception already being thrown.
            try {
                mavenManager.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    private static File getPomFile(File home) {
        return new File(home, "pom.xml");
    }

    private static boolean isWeavePom(BuildModel buildModel) {
        // Matches if any collected model has "dw-library" packaging, not just the root. For
        // example, a root with "pom" packaging and one module with "dw-library" still counts as
        // supported.
        return buildModel.getAllModels().stream().filter(m -> "dw-library".equals(m.getModel().getPackaging())).findFirst().isPresent();
    }

    @Override
    public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
        File pomPath = getPomFile(projectMetadata.home());
        MavenManager mavenManager = mavenManagerFactoryProvider.get().create();
        try {
            // The effective model is used here, so a version or description inherited from a
            // parent pom is filled in.
            Model model = mavenManager.getMavenModelLoader().effectiveModel(pomPath);
            // The project name comes from the home directory name, not from the pom's artifactId
            // or name.
            builder.name(projectMetadata.home().getName());
            builder.description(model.getDescription());
            builder.version(model.getVersion());
            builder.modelVersion(model.getModelVersion());
            builder.source(pomPath.toURI());
            builder.nature(Nature.DW_NATURE_PROJECT);
            builder.nature(MAVEN_NATURE);
            return builder.build();
        } catch (Exception e) {
            // Every failure is wrapped with the pom path, so the caller cannot tell a load error
            // from a builder error.
            throw new RuntimeException(String.format("Couldn't initialize Maven project from pom file: %s", pomPath.getAbsolutePath()), e);
        } finally {
            try {
                mavenManager.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    @Override
    public String getKind() {
        // The same packaging string that isWeavePom checks for.
        return "dw-library";
    }
}
