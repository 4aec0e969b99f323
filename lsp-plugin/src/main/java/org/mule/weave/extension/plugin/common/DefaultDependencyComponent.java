/*
 * Resolves a fixed set of Maven artifacts and publishes the result on the project event bus; the
 * coordinates come from the injected resolvers, and three remote repositories are prepended to the
 * context's own. injectContext must run first, because every other method reads the logger, event
 * bus, metadata or job manager that it sets. initialize subscribes to settings changes, and
 * initialized triggers the first reload. Each reload runs resolveDependencies as a background job,
 * which stores the graph root for rootDependencyModel and a flat artifact list for dependencies().
 * That job fires a removal event for the old list and then a resolved event for the new one.
 */
package org.mule.weave.extension.plugin.common;

import eu.maveniverse.maven.mima.context.Context;
import eu.maveniverse.maven.mima.context.ContextOverrides;
import eu.maveniverse.maven.mima.context.Runtimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.components.model.MavenDependencyModelUtils;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.MavenArtifactIdResolver;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.Settings;
import org.mule.weave.lsp.project.events.DependencyArtifactRemovedEvent;
import org.mule.weave.lsp.project.events.DependencyArtifactResolvedEvent;
import org.mule.weave.lsp.project.events.OnSettingsChanged;
import org.mule.weave.lsp.project.events.SettingsChangedEvent;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.utils.InternalEventBus;

public class DefaultDependencyComponent implements WeaveDependencyComponent, ProjectKindContextAware {

    private ClientLogger logger;
    private InternalEventBus eventBus;
    /**
     * An unmodifiable list of resolvers; each one turns the project metadata into one artifact
     * coordinate string per resolution run.
     */
    private final List<MavenArtifactIdResolver> dependencies;
    /**
     * The last published artifacts. It starts as an empty list so dependencies() works before any
     * resolution, and a run replaces it with a new list rather than mutating it.
     */
    private List<DependencyArtifact> dependencyArtifacts;
    /**
     * The root of the last resolved graph. It stays null until a resolution returns a result,
     * which rootDependencyModel checks.
     */
    private DependencyNode rootNode;
    private ProjectMetadata projectMetadata;
    private JobManagerService jobManagerService;

    public DefaultDependencyComponent(MavenArtifactIdResolver[] dependencies) {
        this.dependencies = Arrays.stream(dependencies).toList();
        this.dependencyArtifacts = List.of();
    }

    @Override
    public String dwVersion() {
        // Read from the current settings on every call, so a language-level change shows here
        // without waiting for the reload it triggers.
        return this.projectMetadata.settings().languageLevelVersion().value();
    }

    @Override
    public void reload() {
        // The cancelable handle is not consulted, so a started job always runs resolveDependencies
        // to its end.
        this.jobManagerService.schedule(cancelable -> {
            this.resolveDependencies();
        }, "Resolving Maven dependencies [" + this.projectMetadata.home().getName() + "]", "Resolving Maven dependencies from Maven pom file.");
    }

    private void resolveDependencies() {
        this.logger.logDebug("Loading artifacts for project: " + projectMetadata.home());

        // Coordinates are recomputed from the project metadata on every run rather than cached at
        // construction.
        List<String> artifactIDs = this.dependencies.stream().map(d -> d.artifactName(projectMetadata)).toList();
        ArrayList<RemoteRepository> repositories = new ArrayList();
        repositories.add((new RemoteRepository.Builder("mule-releases", "default", "https://repository-master.mulesoft.org/nexus/content/repositories/releases")).build());
        repositories.add((new RemoteRepository.Builder("mule-snapshots", "default", "https://repository-master.mulesoft.org/nexus/content/repositories/snapshots")).build());
        repositories.add((new RemoteRepository.Builder("central", "default", "https://repo1.maven.org/maven2")).build());

        // PREPEND places these three repositories ahead of the repositories the runtime context
        // already defines.
        ContextOverrides contextOverrides = (ContextOverrides.create())
                .addRepositoriesOp(ContextOverrides.AddRepositoriesOp.PREPEND)
                .repositories(repositories).build();
        // A fresh context is created for each run and closed in the finally block below, whatever
        // the outcome.
        Context runtime = Runtimes.INSTANCE.getRuntime().create(contextOverrides);
        CollectRequest collectRequest = new CollectRequest();
        // DefaultArtifact parses each string as Aether coordinates, e.g. group:artifact:version or
        // group:artifact:extension:classifier:version, and each is requested in compile scope.
        collectRequest.setDependencies((artifactIDs.stream().map((artifactID) -> {
            return new Dependency(new DefaultArtifact(artifactID), "compile");
        })).collect(Collectors.toList()));
        // Takes the repositories from the overrides, so the collect request uses the same list the
        // context was built with.
        collectRequest.setRepositories(contextOverrides.getRepositories());
        DependencyRequest dependencyRequest = new DependencyRequest();
        dependencyRequest.setCollectRequest(collectRequest);
        try {
            try {
                // Stored before the walk, so rootDependencyModel sees the new graph even if
                // converting its nodes fails below.
                rootNode = runtime.repositorySystem().resolveDependencies(runtime.repositorySystemSession(), dependencyRequest).getRoot();
                // A preorder walk flattens the graph, with each parent listed before its children.
                PreorderNodeListGenerator nlg = new PreorderNodeListGenerator();
                rootNode.accept(nlg);
                List<DependencyNode> dependencies = nlg.getNodes();
                if (dependencies.isEmpty()) {
                    this.logger.logDebug("No dependency was detected.");
                    this.dependencyArtifacts = new ArrayList();
                    this.eventBus.fire(new DependencyArtifactResolvedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));

                } else {
                    // Listeners first get the old artifacts as removed and then the new list as
                    // resolved.
                    if (this.dependencyArtifacts != null && !this.dependencyArtifacts.isEmpty()) {
                        this.eventBus.fire(new DependencyArtifactRemovedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
                    }

                    this.logger.logDebug(String.format("Maven Dependencies were loaded for project '%s'", this.projectMetadata.home().getAbsolutePath()));
                    // Each node's artifact is copied field by field, including its resolved local
                    // file.
                    this.dependencyArtifacts = ((dependencies.stream().map((d) -> {
                        return new DependencyArtifact(d.getArtifact().getGroupId(), d.getArtifact().getArtifactId(), d.getArtifact().getExtension(), d.getArtifact().getClassifier(), d.getArtifact().getVersion(), d.getArtifact().getFile());
                    })).toList());
                    this.eventBus.fire(new DependencyArtifactResolvedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
                }
            } catch (Exception e) {
                // On this path dependencyArtifacts keeps its previous value and no resolved event
                // is fired.
                this.logger.logError(String.format("Error while trying to resolve dependency for project %s", this.projectMetadata.home()), e);
            }
        } finally {
            try {
                // Any exception from closing the context is discarded.
                runtime.close();
            } catch (Exception e) {
            }

        }

    }

    @Override
    public DependencyArtifact[] dependencies() {
        // Returns a fresh array on each call, so callers cannot change the stored list through it.
        return this.dependencyArtifacts.toArray(new DependencyArtifact[0]);
    }

    @Override
    public MavenDependencyModel rootDependencyModel() {
        if (this.rootNode == null) {
            return null;
        } else {
            // The collect request has no root artifact of its own, so the graph is wrapped under
            // fixed coordinates together with the project home URI.
            Model rootModel = new Model();
            rootModel.setGroupId("unspecified");
            rootModel.setArtifactId("unspecified");
            rootModel.setVersion("1.0");
            return MavenDependencyModelUtils.asMavenDependencyModel(this.projectMetadata.home().toURI(), rootModel, this.rootNode);
        }
    }

    @Override
    public void initialize() {
        this.eventBus.register(SettingsChangedEvent.SETTINGS_CHANGED(), new OnSettingsChanged() {
            @Override
            public void onSettingsChanged(String[] modifiedSettingsName) {
                // Only a change to the language version or BAT version setting triggers a reload;
                // every other setting name is ignored.
                boolean versionChanged = Arrays.stream(modifiedSettingsName).anyMatch(p -> p.equals(Settings.WLANG_VERSION_PROP_NAME()) || p.equals(Settings.BAT_VERSION_PROP_NAME()));
                if (versionChanged) {
                    DefaultDependencyComponent.this.reload();
                }
            }
        });
    }

    @Override
    public void initialized() {
        // Starts the first resolution after initialize has registered the settings listener.
        this.reload();
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.logger = context.loggerFactory().createLogger(DefaultDependencyComponent.class);
        this.eventBus = projectKind.eventBus();
        this.projectMetadata = context.projectMetadata();
        this.jobManagerService = context.jobManagerService();
    }
}
