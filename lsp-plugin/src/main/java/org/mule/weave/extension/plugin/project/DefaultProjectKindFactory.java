/*
 * Builds and caches the language-server ProjectKind for a workspace folder, either from a fixed
 * default descriptor or by finding or creating a platform Project. createDefaultProjectKind always
 * builds a Project named after the home directory and does not register it with the
 * WorkspaceManager. createKind first reuses a project the WorkspaceManager already has at the same
 * normalized location, otherwise asks the first supporting ProjectInitializer to describe and
 * register one, and returns empty when neither applies. Both paths share projectKindMap, so an
 * equal Project gets the same ProjectKindAdapter no matter which method asked first.
 */
package org.mule.weave.extension.plugin.project;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.dx.platform.api.JDKManager;
import org.mule.dx.platform.api.WorkspaceManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.project.ProjectBuilder;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.URLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Being a Guice singleton is what makes projectKindMap a cache shared by every caller rather than
 * one per injection.
 */
@Singleton
public class DefaultProjectKindFactory implements ProjectKindFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProjectKindFactory.class);
    /**
     * With no bound initializers Guice skips the field and the empty set stays, so createKind can
     * only find projects the WorkspaceManager already holds.
     */
    @Inject(optional = true)
    private Set<ProjectInitializer> projectInitializers = Set.of();
    @Inject
    private WorkspaceManager workspaceManager;
    @Inject
    private ProjectExtensionsManager projectExtensionsManager;
    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    /**
     * Keyed by Project equality; entries are never removed here, and ConcurrentHashMap lets
     * concurrent callers share one adapter per project.
     */
    private ConcurrentHashMap<Project, ProjectKind> projectKindMap = new ConcurrentHashMap<>();
    @Inject
    private Injector injector;

    @Inject
    private JDKManager jdkManager;

    @Override
    public ProjectKind createDefaultProjectKind(ProjectKindContext context) {
        final ProjectMetadata projectMetadata = context.projectMetadata();
        // The LSP URL form is used both for logging and, after normalize(), for the Project
        // location that createKind compares against.
        final URI projectLocation = URI.create(URLUtils.toLSPUrl(projectMetadata.home()));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("createDefaultProjectKind(%s))", projectLocation));
        }
        final ClientLogger clientLogger = context.loggerFactory().createLogger(DefaultProjectKindFactory.class);
        clientLogger.logInfo(String.format("Starting project with default initializer for: %s", projectLocation));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Creating ProjectDescriptor with default initializer for: %s", projectLocation));
        }
        ProjectDescriptorBuilder projectDescriptorBuilder = injector.getInstance(ProjectDescriptorBuilder.class);
        // The descriptor name is only the last path segment, so a home of /work/my-app yields the
        // name my-app.
        projectDescriptorBuilder.name(context.projectMetadata().home().getName());
        projectDescriptorBuilder.source(projectLocation);
        projectDescriptorBuilder.version("1.0");
        projectDescriptorBuilder.modelVersion("1.0");
        ProjectDescriptor projectDescriptor = projectDescriptorBuilder.build();

        // The id is the absolute file path while the location is the normalized URI; createKind
        // builds its Project the same way, so both methods can hit the same cache entry.
        Project project = injector.getInstance(ProjectBuilder.class).id(context.projectMetadata().home().getAbsolutePath()).location(projectLocation.normalize()).descriptor(projectDescriptor).build();
        // If an equal project is already cached, that adapter is returned unchanged, keeping
        // whatever kind name it was first created with rather than "default".
        return projectKindMap.computeIfAbsent(project, (p) -> {
            LOGGER.debug(String.format("Creating ProjectKindAdapter for: %s", projectLocation));

            return new ProjectKindAdapter(p, projectMetadata, projectExtensionsManager, context, workspaceServiceManager, injector.getInstance(WeaveServiceManager.class), "default", jdkManager);
        });
    }

    @Override
    public Option<ProjectKind> createKind(ProjectKindContext context) {
        final ProjectMetadata projectMetadata = context.projectMetadata();
        final URI projectLocation = URI.create(URLUtils.toLSPUrl(projectMetadata.home()));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("createKind(%s))", projectLocation));
        }

        Optional<Project> maybeProject = workspaceManager.getProjects().stream()
                .filter((project) -> project.getLocation().equals(projectLocation.normalize()))
                .findAny();

        // A mutable holder lets the kind name chosen in either branch be read inside the
        // computeIfAbsent lambda below.
        AtomicReference<String> projectKindName = new AtomicReference<>();
        Project project = null;
        if (maybeProject.isPresent()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Project already exists for: %s", projectLocation));
            }
            project = maybeProject.get();
            // Any project already known to the WorkspaceManager is treated as the "mule" kind.
            projectKindName.set("mule");
        } else {
            final ProjectDescriptorBuilder projectDescriptorBuilder = injector.getInstance(ProjectDescriptorBuilder.class);
            // Only the first initializer whose supports accepts the metadata is used; with
            // several, the winner follows the set's iteration order.
            Optional<ProjectInitializer> maybeInitializer = projectInitializers.stream().filter(pi -> pi.supports(projectMetadata)).findFirst();
            if (maybeInitializer.isPresent()) {
                ProjectInitializer projectInitializer = maybeInitializer.get();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Creating ProjectDescriptor with initializer: %s for: %s", projectInitializer, projectLocation));
                }
                ProjectDescriptor projectDescriptor = projectInitializer.initialize(projectMetadata, projectDescriptorBuilder);
                projectKindName.set(projectInitializer.getKind());
                project = injector.getInstance(ProjectBuilder.class).id(context.projectMetadata().home().getAbsolutePath()).location(projectLocation.normalize()).descriptor(projectDescriptor).build();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Adding Project to WorkspaceManager for: %s", projectLocation));
                }
                // Registering the project means the next createKind call for this location takes
                // the lookup branch instead of initializing again.
                workspaceManager.addProject(project);
            }
        }
        // Reached with null only when no workspace project matched and no initializer supported
        // the metadata.
        if (project == null) {
            return Option.empty();
        } else {
            // The kind name is used only when the adapter is first created; a cached adapter keeps
            // its original name.
            ProjectKind projectKind = projectKindMap.computeIfAbsent(project, (p) -> {
                LOGGER.debug(String.format("Creating ProjectKindAdapter for: %s", projectLocation));

                return new ProjectKindAdapter(p, projectMetadata, projectExtensionsManager, context, workspaceServiceManager, injector.getInstance(WeaveServiceManager.class), projectKindName.get(), jdkManager);
            });
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Using ProjectKind: %s for: %s", projectKind, projectLocation));
            }
            return Option.apply(projectKind);
        }
    }
}
