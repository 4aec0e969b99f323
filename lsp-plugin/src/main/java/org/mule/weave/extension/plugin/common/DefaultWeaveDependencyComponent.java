/*
 * Resolves a fixed set of Maven artifacts for a project and publishes the resulting files on the
 * project's event bus, where they can feed the compiler. After construction, injectContext must
 * supply the logger, event bus, metadata and job manager. initialize then subscribes to settings
 * changes, and initialized triggers the first reload. Each reload schedules a background job that
 * builds a Maven context, resolves the artifacts transitively, replaces the stored tree root and
 * artifact list, and fires removal and resolution events. Callers read the last stored result
 * through dependencies and rootDependencyModel.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Provider;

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
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.project.Project;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.components.model.MavenDependencyModelUtils;
import org.mule.weave.extension.plugin.maven.resolver.utils.ContextOverridesFactory;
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
import org.mule.weave.lsp.services.UIService;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.ProjectNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWeaveDependencyComponent implements WeaveDependencyComponent, ProjectKindContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWeaveDependencyComponent.class);

    /**
     * Source of Maven configuration builders; one builder is fetched per resolution run.
     */
    private final Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider;
    private Project project;
    private ClientLogger clientLogger;
    private InternalEventBus eventBus;
    /**
     * Resolvers are turned into coordinate strings against the project metadata on every run, so a
     * changed version setting is picked up by the next reload.
     */
    private final List<MavenArtifactIdResolver> dependencies;
    /**
     * Starts empty and is replaced only inside a resolution that got as far as a resolved tree.
     */
    private List<DependencyArtifact> dependencyArtifacts;
    /**
     * Stays null until a resolution call returns a tree, which makes rootDependencyModel return
     * null before that.
     */
    private DependencyNode rootNode;
    private ProjectMetadata projectMetadata;
    private JobManagerService jobManagerService;
    private final UIService uiService;

    public DefaultWeaveDependencyComponent(Project project,
                                           MavenArtifactIdResolver[] dependencies,
                                           Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider,
                                           UIService uiService) {
        this.project = project;
        // The array's contents go into an unmodifiable list, so later changes to the caller's
        // array do not alter the resolved set.
        this.dependencies = Arrays.stream(dependencies).toList();
        this.dependencyArtifacts = List.of();
        this.mavenConfigurationBuilderProvider = mavenConfigurationBuilderProvider;
        this.uiService = uiService;
    }

    @Override
    public String dwVersion() {
        // Requires injectContext to have run; before that projectMetadata is null.
        return projectMetadata.settings().languageLevelVersion().value();
    }

    @Override
    public void reload(boolean forceUpdate) {
        // The job ignores its cancel handle; the title carries the project's display name.
        jobManagerService.schedule((cancelable) ->
                        resolveDependencies(forceUpdate),
                "Resolving Maven dependencies [" + ProjectNames.displayName(this.project) + "]", "Resolving Maven dependencies from Maven pom file.");
    }

    private void resolveDependencies(boolean forceUpdate) {
        clientLogger.logDebug("Loading artifacts.");
        // Each resolver yields one coordinate string; for example, two resolvers give two strings,
        // which become two compile-scope dependencies in the collect request below.
        List<String> artifactIDs = this.dependencies.stream().map(d -> d.artifactName(this.projectMetadata)).toList();
        MavenConfiguration.MavenConfigurationBuilder mavenConfigurationBuilder = mavenConfigurationBuilderProvider.get();
        // The flag is set only when forceUpdate is true; otherwise the builder's own update policy
        // is left as it is.
        if (forceUpdate) {
            mavenConfigurationBuilder.forcePolicyUpdateAlways(true);
        }
        MavenConfiguration mavenConfiguration = mavenConfigurationBuilder.build();
        // Two extra remote repositories: the first enables releases only, the second snapshots
        // only, and both check daily and only warn on checksum mismatches.
        List<RemoteRepository> mulesoftRepositories = List.of(
                new RemoteRepository.Builder("mule-releases", "default",
                        "https://repository.mulesoft.org/releases/")
                        .setReleasePolicy(new RepositoryPolicy(true, RepositoryPolicy.UPDATE_POLICY_DAILY, RepositoryPolicy.CHECKSUM_POLICY_WARN))
                        .setSnapshotPolicy(new RepositoryPolicy(false, RepositoryPolicy.UPDATE_POLICY_DAILY, RepositoryPolicy.CHECKSUM_POLICY_WARN)).build(),
                new RemoteRepository.Builder("mule-snapshots", "default",
                        "https://repository.mulesoft.org/snapshots/")
                        .setReleasePolicy(new RepositoryPolicy(false, RepositoryPolicy.UPDATE_POLICY_DAILY, RepositoryPolicy.CHECKSUM_POLICY_WARN))
                        .setSnapshotPolicy(new RepositoryPolicy(true, RepositoryPolicy.UPDATE_POLICY_DAILY, RepositoryPolicy.CHECKSUM_POLICY_WARN)).build());
        // The overrides merge the Maven configuration with the extra repositories; the runtime
        // created from them reports the full repository list, which is used both for logging and
        // for the request.
        ContextOverrides.Builder builder = ContextOverridesFactory.create(mavenConfiguration, mulesoftRepositories, LOGGER);

        ContextOverrides contextOverrides = builder.build();

        Context runtime = Runtimes.INSTANCE.getRuntime().create(contextOverrides);
        final List<String> repoUrls = runtime.remoteRepositories().stream()
                .map(r -> r.getId() + "=" + r.getUrl())
                .collect(Collectors.toList());

        clientLogger.logDebug(String.format("Resolving %s via repositories: %s", artifactIDs, repoUrls));
        CollectRequest collectRequest = new CollectRequest();
        // Each coordinate is parsed by DefaultArtifact, which expects the
        // groupId:artifactId[:extension[:classifier]]:version form.
        collectRequest.setDependencies(artifactIDs.stream()
                .map(artifactID -> new Dependency(new DefaultArtifact(artifactID), "compile"))
                .collect(Collectors.toList()));
        collectRequest.setRepositories(runtime.remoteRepositories());

        final DependencyRequest dependencyRequest = new DependencyRequest();
        dependencyRequest.setCollectRequest(collectRequest);

        final long resolutionStart = System.currentTimeMillis();
        try {
            // Collects and resolves the transitive graph in one call, downloading files as needed;
            // the returned root is kept for rootDependencyModel.
            rootNode = runtime.repositorySystem()
                    .resolveDependencies(runtime.repositorySystemSession(), dependencyRequest)
                    .getRoot();
            clientLogger.logDebug(String.format("Resolution finished in %dms", System.currentTimeMillis() - resolutionStart));

            // A preorder walk flattens the tree into a list with parents before their children.
            PreorderNodeListGenerator nlg = new PreorderNodeListGenerator();
            rootNode.accept(nlg);

            final List<DependencyNode> dependencies = nlg.getNodes();
            // Here we got the dependencies on the file system, now we have to add this files to our internal
            // Instance to then feed the compiler.
            if (!dependencies.isEmpty()) {
                // Removing the previous dependencies
                if (dependencyArtifacts != null && !dependencyArtifacts.isEmpty()) {
                    // Listeners are told to drop the old artifacts before the new set is
                    // announced, so they never hold both sets at once.
                    eventBus.fire(new DependencyArtifactRemovedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
                }
                clientLogger.logDebug("Maven Dependencies were loaded.");

                // Each node's artifact becomes a DependencyArtifact carrying its coordinates and
                // the local file that resolution placed it in.
                dependencyArtifacts = dependencies.stream()
                        .map(d -> new DependencyArtifact(d.getArtifact().getGroupId(), d.getArtifact().getArtifactId(), d.getArtifact().getExtension(), d.getArtifact().getClassifier(), d.getArtifact().getVersion(), d.getArtifact().getFile()))
                        .toList();
                eventBus.fire(new DependencyArtifactResolvedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
            } else {
                clientLogger.logDebug("No dependency was detected.");
                // The list is emptied first, so the event carries no artifacts.
                dependencyArtifacts = new ArrayList<>();
                eventBus.fire(new DependencyArtifactResolvedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
            }
        } catch (final Exception e) {
            String message = String.format("Maven dependencies could not be resolved for '%s'", ProjectNames.displayName(this.project));
            LOGGER.warn(message, e);
            clientLogger.logWarning(message);
            uiService.showMessage(new MessageParams(MessageType.Warning, message));
        } finally {
            try {
                // The runtime is closed on every path, and close failures are dropped so they
                // cannot replace the outcome above.
                runtime.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public DependencyArtifact[] dependencies() {
        // Returns a new array on each call; before the first successful run it is empty.
        return dependencyArtifacts.toArray(new DependencyArtifact[0]);
    }

    @Override
    public MavenDependencyModel rootDependencyModel() {
        if (rootNode == null) {
            return null;
        }
        // The root coordinates are fixed values; only the resolved tree and the project home
        // differ between calls.
        Model rootModel = new Model();
        rootModel.setGroupId("unspecified");
        rootModel.setArtifactId("unspecified");
        rootModel.setVersion("1.0");
        return MavenDependencyModelUtils.asMavenDependencyModel(this.projectMetadata.home().toURI(), rootModel, rootNode);
    }

    @Override
    public void initialize() {
        // Reloads without forcing updates, and only when the language level or BAT version setting
        // is among the changed names.
        eventBus.register(SettingsChangedEvent.SETTINGS_CHANGED(), new OnSettingsChanged() {

            @Override
            public void onSettingsChanged(String[] modifiedSettingsName) {
                if (Arrays.stream(modifiedSettingsName)
                        .anyMatch(p -> p.equals(Settings.WLANG_VERSION_PROP_NAME()) || p.equals(Settings.BAT_VERSION_PROP_NAME()))) {
                    reload(false);
                }
            }
        });
    }

    @Override
    public void initialized() {
        // The first resolution happens here, after initialize has already subscribed to settings
        // changes.
        reload(false);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // reload, dwVersion and initialize all depend on the collaborators set here, so this has
        // to run before them.
        this.clientLogger = context.loggerFactory().createLogger(DefaultWeaveDependencyComponent.class);
        this.eventBus = projectKind.eventBus();
        this.projectMetadata = context.projectMetadata();
        this.jobManagerService = context.jobManagerService();
    }

}
