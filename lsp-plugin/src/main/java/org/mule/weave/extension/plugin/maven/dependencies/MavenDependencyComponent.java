/*
 * Keeps a project's resolved Maven dependencies in step with its build files and publishes them on
 * the project event bus. injectContext must run before initialize, which builds a BuildModel from
 * the effective root pom and watches every file that model was loaded from; initialized then
 * requests the first reload. reload debounces requests through three atomics and runs
 * reloadArtifacts in a job. That method loads the model from the manager, flattens its tree, takes
 * the language version from the first wlang entry and replaces the artifact list. Listeners get a
 * removal event for the old list before a resolved event for the new one.
 */
package org.mule.weave.extension.plugin.maven.dependencies;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.FileChangeType;
import org.mule.dx.platform.api.dependency.DependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.resolver.MavenModelLoader;
import org.mule.weave.extension.plugin.maven.resolver.MavenResolverException;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModelFactory;
import org.mule.weave.extension.plugin.maven.utils.FilterUtils;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.events.DependencyArtifactRemovedEvent;
import org.mule.weave.lsp.project.events.DependencyArtifactResolvedEvent;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.services.events.FileChangedEvent;
import org.mule.weave.lsp.services.events.OnFileChanged;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.URLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class MavenDependencyComponent implements WeaveDependencyComponent, ProjectKindContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(MavenDependencyComponent.class);

    private String projectName;

    private ProjectMetadata projectMetadata;

    /**
     * The root pom; initialize and every change to this file build the model from its effective
     * model.
     */
    private File pomFile;

    private InternalEventBus eventBus;
    private ClientLogger loggerService;
    private JobManagerService jobManagerService;
    private MavenDependencyModelManager mavenDependencyModelManager;
    private MavenModelLoader mavenModelLoader;
    /**
     * The last loaded model, returned by rootDependencyModel. It is null before the first load,
     * and a later load that throws leaves the previous value.
     */
    private MavenDependencyModel mavenDependencyModel;
    /**
     * Starts empty so dependencies() works before any reload; each reload assigns a new list
     * rather than mutating this one.
     */
    private List<DependencyArtifact> dependencyArtifacts = new ArrayList<>();
    /**
     * Overwritten on each reload that finds dependencies, with a fallback to the wlang version
     * setting.
     */
    private String languageVersion;
    /**
     * Knows the pom and the files it was loaded from; the file listener reads it and swaps it when
     * the root pom's modules change.
     */
    private BuildModel buildModel;

    // Guard to prevent duplicate reload jobs from being scheduled when multiple
    // file changes arrive in quick succession.
    private final AtomicBoolean reloadPending = new AtomicBoolean(false);
    // Track when the last reload was triggered so we can debounce rapid events.
    private final AtomicLong lastReloadRequestedAt = new AtomicLong(0);
    /**
     * The width of the debounce window; a reload keeps its job pending at least this long after it
     * starts.
     */
    private static final long RELOAD_DEBOUNCE_MS = 2000;
    // Set by every request and cleared by the reload that serves it, so a request that arrives
    // while a reload is pending or inside the window is deferred, not dropped.
    private final AtomicBoolean reloadRequested = new AtomicBoolean(false);

    public MavenDependencyComponent(String projectName, File pomFile, MavenDependencyModelManager mavenDependencyModelManager, MavenModelLoader mavenModelLoader) {
        this.projectName = projectName;
        this.pomFile = pomFile;
        this.mavenDependencyModelManager = mavenDependencyModelManager;
        this.mavenModelLoader = mavenModelLoader;
    }

    @Override
    public String dwVersion() {
        return this.languageVersion;
    }

    @Override
    public void initialize() {
        LOGGER.debug("Initializing [{}]", projectName);
        // The callback lets the factory load the effective model of any further file it needs.
        buildModel = BuildModelFactory.createBuildModel(mavenModelLoader.effectiveModel(pomFile), (f) -> mavenModelLoader.effectiveModel(f));
        // The reload needs to be done whenever files change in the build structure
        eventBus.register(FileChangedEvent.FILE_CHANGED_EVENT(), new OnFileChanged() {
            @Override
            public void onFileChanged(String uri, FileChangeType changeType) {
                // Only edits count here; created and deleted files do not trigger a reload.
                if (changeType.equals(FileChangeType.Changed)) {
                    Option<File> maybeFile = URLUtils.toFile(uri);
                    // URIs that do not map to a file, and files the build model was not loaded
                    // from, are ignored.
                    if (maybeFile.exists(f -> buildModel.isLoadedFrom(f))) {
                        if (maybeFile.exists(f-> buildModel.getModel().getPomFile().equals(f))) {
                            // The root pom changed: rebuild the model and keep it if its modules differ
                            BuildModel newBuildModel = BuildModelFactory.createBuildModel(mavenModelLoader.effectiveModel(pomFile), (f) -> mavenModelLoader.effectiveModel(f));
                            // When the modules are unchanged the old model is kept, so
                            // isLoadedFrom keeps answering from it.
                            if (buildModel.haveModulesChanged(newBuildModel)) {
                                buildModel = newBuildModel;
                            }
                        }
                        // Any watched file, root pom or not, leads to a reload, and reload itself
                        // folds bursts of saves together.
                        reload();
                    }
                }
            }
        });
    }

    @Override
    public void initialized() {
        // Starts the first load; by this point the listener from initialize can already request
        // reloads.
        this.reload();
        LOGGER.debug("Initialized [{}].", projectName);
    }

    @Override
    public void reload() {
        // Debounce: if a reload is already pending or one was triggered very recently,
        // do not schedule another one.
        reloadRequested.set(true);
        long now = System.currentTimeMillis();
        long lastRequested = lastReloadRequestedAt.get();
        // Requests inside the window are deferred: the pending job stays pending until the window
        // is over, then reloads again. For example, after a reload at t=10000, a call at 11500 is
        // served by a second reload at 12000. The initial value of 0 lets the first call through.
        if (reloadPending.get() || now - lastRequested < RELOAD_DEBOUNCE_MS) {
            LOGGER.debug("Deferring reload for [{}], one is already pending or was recently triggered.", projectName);
            return;
        }
        // Two threads can both pass the check above; compareAndSet lets only one schedule the job,
        // while the other takes the skip branch with its request still recorded in
        // reloadRequested.
        if (reloadPending.compareAndSet(false, true)) {
            jobManagerService.schedule((cancelable) -> {
                try {
                    // getAndSet reads and clears the request in one step, so any number of
                    // requests made during a pass cause exactly one more pass after the sleep.
                    while (reloadRequested.getAndSet(false)) {
                        // Each reload opens the window.
                        lastReloadRequestedAt.set(System.currentTimeMillis());
                        try {
                            // A MavenResolverException thrown here leaves the loop after the
                            // sleep, and the outer finally still runs.
                            this.reloadArtifacts();
                        } finally {
                            // Stays pending to the end of the window, so requests meanwhile run the loop again.
                            Thread.sleep(Math.max(0, lastReloadRequestedAt.get() + RELOAD_DEBOUNCE_MS - System.currentTimeMillis()));
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt status; the finally below still clears the pending
                    // flag.
                    Thread.currentThread().interrupt();
                } finally {
                    // The flag is cleared even when reloadArtifacts throws, otherwise every later
                    // reload would be skipped. A request that came as the loop ended gets a new job.
                    reloadPending.set(false);
                    // The recursive call goes through the same checks, so inside the window it
                    // only records the request.
                    if (reloadRequested.get()) {
                        reload();
                    }
                }
            }, "Resolving Maven dependencies [" + projectName + "]", "Resolving Maven dependencies from Maven pom file.");
        } else {
            LOGGER.debug("Skipping duplicate reload for [{}], one is already pending.", projectName);
        }
    }


    private void reloadArtifacts() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading artifacts from: {}", pomFile.getPath());
        }

        try {
            // Blocks the job thread until the manager's future completes.
            this.mavenDependencyModel = this.mavenDependencyModelManager.loadModel().get();
        } catch (ExecutionException e) {
            // The wrapped failure propagates out of the reload job; the previous model and
            // artifact list stay as they were and no event is fired.
            throw new MavenResolverException(String.format("Exception while loading dependencies from: %s", pomFile.getAbsoluteFile()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MavenResolverException(String.format("Thread interrupted while loading dependencies from: %s", pomFile.getAbsoluteFile()), e);
        }

        // The field is already null at this point, so rootDependencyModel returns null, while
        // dependencyArtifacts keeps the previous list and no event fires.
        if (this.mavenDependencyModel == null) {
            loggerService.logError(String.format("Failed to load Maven dependency model from: %s (model was null)", pomFile.getAbsoluteFile()));
            return;
        }

        try {
            // The old artifacts are announced as removed before the new list is computed; if
            // computing it fails, the catch below publishes an empty list.
            if (dependencyArtifacts != null && dependencyArtifacts.size() > 0) {
                eventBus.fire(new DependencyArtifactRemovedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
            }
            // Recompile the list of dependencies
            Collection<DependencyModel> dependencies = this.mavenDependencyModel.getDependencies();
            if (!dependencies.isEmpty()) {
                // The walk is depth-first with each parent before its children, then filtered by
                // distinctByKey on the id. For A -> {B, C} and B -> {C}, the walk yields A, B, C,
                // C before the filter.
                List<DependencyModel> flattenedDependencies = flatten(dependencies);

                // The first wlang entry in walk order wins, and pom-type entries take part in this
                // search.
                this.languageVersion = flattenedDependencies.stream()
                        .map(d -> (MavenDependencyModel)d)
                        .filter(d -> d.getArtifactId().equals("wlang"))
                        .map(d -> d.getVersion())
                        .findFirst()
                        .orElse(projectMetadata.settings().wlangVersion().value());
                // pom-type entries are left out of the artifacts; a missing classifier becomes
                // null, and each location becomes the artifact file.
                this.dependencyArtifacts = flattenedDependencies.stream().map(d -> (MavenDependencyModel)d)
                        .filter(d -> !d.getType().equals("pom"))
                        .map(d -> new DependencyArtifact(d.getGroupId(), d.getArtifactId(), d.getType(), d.getClassifier().orElse(null), d.getVersion(), new File(d.getLocation())))
                        .collect(Collectors.toList());
                loggerService.logInfo(String.format("Maven Dependencies were loaded for project '%s'", projectMetadata.home().getAbsolutePath()));
                eventBus.fire(new DependencyArtifactResolvedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
            } else {
                // An empty model still fires a resolved event with zero artifacts, matching the
                // cleared list.
                this.dependencyArtifacts = new ArrayList();
                loggerService.logDebug("No dependency was detected.");
                eventBus.fire(new DependencyArtifactResolvedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
            }
        } catch (Exception e) {
            loggerService.logError(String.format("Exception while resolving dependencies from: %s", pomFile.getAbsoluteFile()), e);
            // The removed artifacts stay removed: listeners and dependencies() agree on an empty list.
            this.dependencyArtifacts = new ArrayList<>();
            eventBus.fire(new DependencyArtifactResolvedEvent(new DependencyArtifact[0]));
        }
    }

    private List<DependencyModel> flatten(Collection<DependencyModel> dependencies) {
        return dependencies.stream().flatMap(d -> flatten(d)).filter(FilterUtils.distinctByKey(dm -> dm.getId())).collect(Collectors.toList());
    }

    private Stream<DependencyModel> flatten(DependencyModel dependencyModel) {
        // Emits the node itself and then each child's subtree, so recursion depth follows the
        // depth of the dependency tree.
        return Stream.concat(Stream.of(dependencyModel), dependencyModel.getDependencies().stream().flatMap(d -> flatten(d)));
    }

    @Override
    public DependencyArtifact[] dependencies() {
        // Returns a fresh array on each call, so callers cannot change the stored list through it.
        return this.dependencyArtifacts.toArray(new DependencyArtifact[0]);
    }

    @Override
    public MavenDependencyModel rootDependencyModel() {
        // This can be null before the first load or after a load that returned null.
        return this.mavenDependencyModel;
    }


    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.projectMetadata = context.projectMetadata();
        this.loggerService = context.loggerFactory().createLogger(MavenDependencyComponent.class);
        this.jobManagerService = context.jobManagerService();
        this.eventBus = projectKind.eventBus();
        // Set here so dwVersion has a value before the first reload finishes.
        this.languageVersion = projectMetadata.settings().wlangVersion().value();
    }
}
