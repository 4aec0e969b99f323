/*
 * Adapts one platform project to the language server's project-kind contract. It wires two groups
 * of services. The constructor builds the legacy tooling services over one composed virtual file
 * system. The lifecycle components are resolved lazily from the project, with a default
 * implementation as fallback. The lifecycle runs as initialize, then initialized, then shutdown,
 * each guarded by the lifecycle state. Each phase walks the legacy services, the six components
 * and the per-project weave services in a fixed order. Each phase then advances the state. The
 * initialized and shutdown phases also fire a started or stopped event on this adapter's own event
 * bus.
 */
package org.mule.weave.extension.plugin.project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.mule.dx.platform.api.JDKManager;
import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.agent.AgentExecutorManager;
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProvider;
import org.mule.weave.extension.api.extension.agent.WeaveAgentContribution;
import org.mule.weave.extension.api.extension.agent.WeaveAgentProjectExtension;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorExtension;
import org.mule.weave.extension.api.extension.validation.WeaveValidator;
import org.mule.weave.extension.api.lifecycle.LanguageServerLifecycle;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.api.services.WeaveService;
import org.mule.weave.extension.plugin.common.DefaultAgentExecutorManager;
import org.mule.weave.extension.plugin.common.DefaultBuilderComponent;
import org.mule.weave.extension.plugin.common.DefaultMetadataProviderComponent;
import org.mule.weave.extension.plugin.common.DefaultProjectStructureComponent;
import org.mule.weave.extension.plugin.common.DefaultSampleDataComponent;
import org.mule.weave.extension.plugin.common.DefaultWeaveDependencyComponent;
import org.mule.weave.lsp.IDEExecutors;
import org.mule.weave.lsp.actions.CodeActionsManagerService;
import org.mule.weave.lsp.agent.SettingsBasedAgentClasspathResolver;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.SampleDataComponent;
import org.mule.weave.lsp.project.events.ProjectStartedEvent;
import org.mule.weave.lsp.project.events.ProjectStoppedEvent;
import org.mule.weave.lsp.services.AgentBasedDataFormatDescriptorProviderService;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.services.DataWeaveDependencyManagerService;
import org.mule.weave.lsp.services.DataWeaveTestService;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.lsp.services.MetricsService;
import org.mule.weave.lsp.services.PreviewService;
import org.mule.weave.lsp.services.ToolingService;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.vfs.CustomLoaderVirtualFileSystem;
import org.mule.weave.lsp.vfs.JarFileNameIdentifierResolver;
import org.mule.weave.lsp.vfs.LibrariesVirtualFileSystem;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.lsp.vfs.resource.CustomLoaderResourceResolver;
import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;
import org.mule.weave.v2.editor.CompositeFileSystem;
import org.mule.weave.v2.editor.VirtualFileSystem;

/**
 * Project kind backed by a platform project, with its services and lifecycle components.
 */
public class ProjectKindAdapter implements ProjectKind {

    private final Project project;
    private final ProjectMetadata projectMetadata;
    private final ProjectExtensionsManager projectExtensionsManager;
    private final ProjectKindContext context;

    private final ClientLogger clientLogger;
    private final WeaveServiceManager weaveServiceManager;
    private final InternalEventBus eventBus;

    private final String projectKindName;
    /**
     * Lifecycle state, starting as STOPPED. Each successful lifecycle phase moves it to its next
     * state, and the guards in the lifecycle methods read it.
     */
    private ProjectLifeCycleState state = ProjectLifeCycleState.STOPPED;

    private WorkspaceServiceManager workspaceServiceManager;

    /**
     * Holds an immutable snapshot so readers never see a set that is being changed. It starts
     * empty until the first update.
     */
    private final AtomicReference<Set<File>> watchedFolders = new AtomicReference<>(Collections.emptySet());

    //Components
    private SampleDataComponent sampleData;
    /**
     * Lifecycle components. Each is null until its accessor first resolves it from the project,
     * and it is then cached for later calls.
     */
    private WeaveMetadataProviderComponent metadataProvider;
    private WeaveDependencyComponent dependencyManager;
    private WeaveBuildComponent buildManager;
    private WeaveProjectStructureComponent structureProvider;
    private AgentExecutorManager agentExecutorManager;

    //Legacy services
    private VirtualFileSystem globalVFS;
    /**
     * Replaced in the constructor by an immutable list. Its order sets the order for
     * initialization, stopping and type lookup.
     */
    private List<ToolingService> legacyServices = new ArrayList<>();

    /**
     * Set to true only in initialized(), and read by isStarted().
     */
    private AtomicBoolean projectStarted = new AtomicBoolean(false);
    /**
     * Captured at construction, so the opened-project metric measures construction up to the
     * started event.
     */
    private Long initTime = System.nanoTime();
    private JDKManager jdkManager;

    /**
     * The eventBus and every other field must be assigned before createLegacyToolingServices runs.
     * That method reads the bus, the context, the managers and the logger, and calls
     * customAnnotations().
     */
    public ProjectKindAdapter(Project project, ProjectMetadata projectMetadata, ProjectExtensionsManager projectExtensionsManager, ProjectKindContext context, WorkspaceServiceManager workspaceServiceManager, WeaveServiceManager weaveServiceManager, String projectKindName, JDKManager jdkManager) {
        this.project = project;
        this.projectMetadata = projectMetadata;
        this.projectExtensionsManager = projectExtensionsManager;
        // Rebuilds the context with a logger factory scoped to this project and keeps every other
        // part of the given context. Everything derived later, such as loggers, index and test
        // service, uses this project-scoped copy.
        this.context = new ProjectKindContext(context.projectMetadata(), context.loggerFactory().forProject(project), context.client(), context.jobManagerService(), context.workspaceEditService(), context.artifactIndexCache());
        this.workspaceServiceManager = workspaceServiceManager;
        this.clientLogger = this.context.loggerFactory().createLogger(ProjectKindAdapter.class);
        this.weaveServiceManager = weaveServiceManager;
        this.eventBus = new InternalEventBus(IDEExecutors.eventsExecutor());
        this.projectKindName = projectKindName;
        this.jdkManager = jdkManager;
        this.createLegacyToolingServices();
    }

    @Override
    public VirtualFileSystem vfs() {
        return this.globalVFS;
    }

    @Override
    public <T extends ToolingService> T toolingService(Class<T> toolingService) {
        return legacyServices.stream()
                .filter(toolingService::isInstance)
                .findFirst()
                .map(toolingService::cast)
                .orElseThrow(() -> new RuntimeException("Unable to find tooling service " + toolingService));
    }

    @Override
    public Project project() {
        return this.project;
    }

    @Override
    public ProjectMetadata projectMetadata() {
        return this.projectMetadata;
    }

    @Override
    public InternalEventBus eventBus() {
        return eventBus;
    }

    @Override
    public synchronized void initialize() {
        if (this.state.canBeInitialize()) {

             //Legacy services
            for (ToolingService legacyService : legacyServices) {
                legacyService.initialize(this, this.eventBus());
            }

            //Services
            structureComponent().initialize();
            dependencyManager().initialize();
            buildManager().initialize();
            metadataProvider().initialize();
            sampleDataManager().initialize();
            agentExecutorManager().initialize();
            //Custom services
            processWeaveService((c) -> {
                injectContextIfRequired(c);
                c.initialize();
            });
            // The listener is registered here, before initialized() fires ProjectStartedEvent, so
            // that the start of a DataWeave-nature project is tracked. Elapsed nanoseconds are
            // turned into milliseconds: 2,500,000,000 ns / 1,000,000 = 2500 ms.
            if (project.hasNature(Nature.DW_NATURE_PROJECT)) {
                this.eventBus.register(ProjectStartedEvent.PROJECT_STARTED(), (project) -> {
                    toolingService(MetricsService.class).trackDataWeaveProjectOpened((System.nanoTime() - initTime) / 1_000_000, getWeaveVersion(), projectKindName);
                });
            }
            this.state = this.state.nextState();
        }
    }

    /**
     * Builds the file systems and legacy services, then closes the dependency cycles between them
     * with setters once the agent service exists.
     */
    private void createLegacyToolingServices() {
        final InternalEventBus internalEventBus = eventBus();
        final ProjectMetadata metadata = context.projectMetadata();

        //Legacy services
        final JarFileNameIdentifierResolver jarFileNameIdentifierResolver = new JarFileNameIdentifierResolver();
        final LibrariesVirtualFileSystem librariesVFS = new LibrariesVirtualFileSystem(jarFileNameIdentifierResolver);
        final ProjectFileSystemService projectFileSystem = new ProjectFileSystemService(jarFileNameIdentifierResolver);
        // One resolver per custom module loader, paired with the file extension it serves. The
        // loader's own identifier is used as the extension for the JAVA loader.
        final List<CustomLoaderResourceResolver> customLoaderResourceResolvers = List.of(
                new CustomLoaderResourceResolver(ModuleLoaderConstants.JAVA, ModuleLoaderConstants.JAVA, internalEventBus),
                new CustomLoaderResourceResolver(ModuleLoaderConstants.JSONSCHEMA, ModuleLoaderConstants.JSON_EXTENSION, internalEventBus),
                new CustomLoaderResourceResolver(ModuleLoaderConstants.XMLSCHEMA, ModuleLoaderConstants.XSD_EXTENSION, internalEventBus)
        );
        // Folds the three custom-loader file systems pairwise into composites. For loaders A, B
        // and C this gives Composite(Composite(A, B), C). The result is only empty for an empty
        // list, which is why there is the fallback below.
        final Optional<VirtualFileSystem> virtualFileSystem = customLoaderResourceResolvers.stream()
                .map(clr -> (VirtualFileSystem) new CustomLoaderVirtualFileSystem(clr, internalEventBus))
                .reduce(CompositeFileSystem::new);

        final CompositeFileSystem projectAndLibs = new CompositeFileSystem(projectFileSystem, librariesVFS);

        // The global file system is the project-plus-libraries composite joined with the
        // custom-loader composite. Every legacy service built below shares this one instance.
        this.globalVFS = virtualFileSystem
                .map((customLoaderVFS) -> {
                    return new CompositeFileSystem(projectAndLibs, customLoaderVFS);
                })
                .orElse(projectAndLibs);

        final LSPWeaveIndexService indexService = new LSPWeaveIndexService(context.loggerFactory(), projectFileSystem, context.jobManagerService(), context.artifactIndexCache());
        // The factory needs a data format descriptor that only exists once the agent service is
        // built. That descriptor is supplied later through setDescriptor.
        final DefaultWeaveToolingServiceFactory toolingServiceFactory = new DefaultWeaveToolingServiceFactory(globalVFS, customLoaderResourceResolvers, indexService, customAnnotations());
        final DataWeaveToolingService dataWeaveToolingService = new DataWeaveToolingService(metadata, globalVFS, workspaceServiceManager.diagnosticsPublisherService(), toolingServiceFactory, IDEExecutors.defaultExecutor());
        final WeaveScenarioManagerService scenarioService = new WeaveScenarioManagerService(dataWeaveToolingService, workspaceServiceManager.workspaceEditService(), context.client(), globalVFS);

        //We need to create the shared services
        SettingsBasedAgentClasspathResolver agentClasspathResolver = new SettingsBasedAgentClasspathResolver(metadata);
        // The agent service depends on the tooling and scenario services, so those must be created
        // first.
        final WeaveAgentService weaveAgentService = new WeaveAgentService(dataWeaveToolingService, IDEExecutors.defaultExecutor(), context.loggerFactory(), metadata, scenarioService, agentClasspathResolver, jdkManager);
        final AgentBasedDataFormatDescriptorProviderService descriptorProviderService = new AgentBasedDataFormatDescriptorProviderService(weaveAgentService);

        final DataWeaveTestService weaveTestManager = new DataWeaveTestService(context.client(), projectFileSystem, context.loggerFactory(), context.jobManagerService(), weaveAgentService, metadata, eventBus);
        final PreviewService previewService = new PreviewService(weaveAgentService, context.client(), dataWeaveToolingService, context.jobManagerService());
        final DataWeaveDependencyManagerService dependencyManagerImpl = new DataWeaveDependencyManagerService(context.client());
        final CodeActionsManagerService codeActionsManagerService = new CodeActionsManagerService(dataWeaveToolingService);

        // This order sets the order in which services are initialized, stopped and told they are
        // initialized, and the order in which toolingService searches. The text document
        // translator comes from the workspace manager and is not created here.
        this.legacyServices = List.of(
                dependencyManagerImpl,
                weaveAgentService,
                descriptorProviderService,
                dataWeaveToolingService,
                previewService,
                scenarioService,
                indexService,
                projectFileSystem,
                librariesVFS,
                weaveTestManager,
                codeActionsManagerService,
                workspaceServiceManager.textDocumentTranslatorService(),
                new MetricsService(context.client()));

        // Completes the cycle: the factory built before the descriptor service now receives it.
        toolingServiceFactory.setDescriptor(descriptorProviderService);

        // The resolvers were created before the agent existed, so each one is given the agent
        // here, before any lifecycle call.
        for (CustomLoaderResourceResolver customLoaderResourceResolver : customLoaderResourceResolvers) {
            customLoaderResourceResolver.setAgent(weaveAgentService);
        }
    }

    @Override
    public synchronized void shutdown() {
        if (this.state.canBeStopped()) {
            for (ToolingService legacyService : legacyServices) {
                legacyService.stop();
            }
            //Services
            structureComponent().shutdown();
            dependencyManager().shutdown();
            buildManager().shutdown();
            metadataProvider().shutdown();
            sampleDataManager().shutdown();
            agentExecutorManager().shutdown();
            //Custom services
            processWeaveService(LanguageServerLifecycle::shutdown);
            this.state = this.state.nextState();
            this.eventBus().fire(new ProjectStoppedEvent(this.context.projectMetadata()));
        }
    }

    /**
     * Applies the callback to every weave service the manager returns for this project, in the
     * order it gives them.
     */
    private void processWeaveService(Consumer<WeaveService> callback) {
        weaveServiceManager.servicesFor(project).forEach(callback);
    }

    @Override
    public synchronized void initialized() {
        if (this.state.canBeInitialized()) {

            //Services
            structureComponent().initialized();
            dependencyManager().initialized();
            buildManager().initialized();
            metadataProvider().initialized();
            sampleDataManager().initialized();
            agentExecutorManager().initialized();
            //Legacy services
            for (ToolingService legacyService : legacyServices) {
                legacyService.initialized();
            }
            //Custom services
            processWeaveService(LanguageServerLifecycle::initialized);

            // Started when initialized is called
            projectStarted.compareAndSet(false, true);
            this.state = this.state.nextState();
            this.eventBus().fire(new ProjectStartedEvent(context.projectMetadata()));
        }
    }

    @Override
    public boolean isStarted() {
        return projectStarted.get();
    }
    @Override
    public WeaveProjectStructure structure() {
        return structureComponent().structure(this.context.projectMetadata());
    }

    @Override
    public void reloadStructure() {
        structureComponent().reload();
    }

    /**
     * Looks up the interface-typed component first and falls back to the default implementation
     * class. If neither is registered it throws. The context is injected once, on the resolving
     * call, and the result is cached.
     */
    private WeaveProjectStructureComponent structureComponent() {
        if (structureProvider == null) {
            final WeaveProjectStructureComponent weaveProjectStructureComponent = project.getComponent(WeaveProjectStructureComponent.class)
                    .or(() -> project.getComponent(DefaultProjectStructureComponent.class))
                    .orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveProjectStructureComponent.class + "` component registered."));
            injectContextIfRequired(weaveProjectStructureComponent);
            this.structureProvider = weaveProjectStructureComponent;
        }
        return structureProvider;
    }

    @Override
    public WeaveAnnotationProcessorBinding[] customAnnotations() {
        // We use a map because the same resource can be registered multiple times in the same project
        final Map<ResourceIdentifier, WeaveAnnotationProcessorBinding> bindingsPerResourceIdentifier = new HashMap<>();

        final List<WeaveAnnotationProcessorExtension> weaveAnnotationProcessorExtensions = projectExtensionsManager.annotationsFor(project);

        for (WeaveAnnotationProcessorExtension weaveAnnotationProcessorExtension : weaveAnnotationProcessorExtensions) {
            final WeaveAnnotationProcessorBinding[] annotationProcessorsRegistry = weaveAnnotationProcessorExtension.createAnnotationProcessorsBindings();

            Arrays.stream(annotationProcessorsRegistry).forEach(binding -> {
                if (!bindingsPerResourceIdentifier.containsKey(binding.getResourceIdentifier())) {
                    bindingsPerResourceIdentifier.put(binding.getResourceIdentifier(), binding);
                } else {
                    clientLogger.logWarning("WeaveAnnotationProcessorBinding with DWAnnotationProcessor: '" + binding.getAnnotationProcessor()
                            + "' ignored as there is already a binding registered for the resource: "
                            + binding.getResourceIdentifier().getFQNIdentifier());
                }
            });
        }

        return bindingsPerResourceIdentifier.values().toArray(new WeaveAnnotationProcessorBinding[0]);
    }

    @Override
    public WeaveCodeActionProvider[] customCodeActions() {
        return projectExtensionsManager.actionsFor(project)
                .stream()
                .flatMap((a) -> Arrays.stream(a.createCodeActions(project)))
                .toArray(WeaveCodeActionProvider[]::new);
    }

    @Override
    public WeaveValidator[] customValidators() {
        return projectExtensionsManager.validatorsFor(project)
                .stream()
                .flatMap((a) -> Arrays.stream(a.createValidators(project)))
                .toArray(WeaveValidator[]::new);
    }

    @Override
    public WeaveAgentContribution[] agentContributions() {
        return projectExtensionsManager.agentExtensionsFor(project)
                .stream()
                .map(WeaveAgentProjectExtension::getContribution)
                .toArray(WeaveAgentContribution[]::new);
    }

    @Override
    public WeaveDependencyComponent dependencyManager() {
        if (this.dependencyManager == null) {
            final WeaveDependencyComponent weaveDependencyManager = project.getComponent(WeaveDependencyComponent.class)
                    .or(() -> project.getComponent(DefaultWeaveDependencyComponent.class))
                    .orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveDependencyComponent.class + "` component registered."));
            injectContextIfRequired(weaveDependencyManager);
            this.dependencyManager = weaveDependencyManager;
        }
        return this.dependencyManager;
    }

    @Override
    public WeaveBuildComponent buildManager() {
        if (this.buildManager == null) {
            final WeaveBuildComponent weaveBuildComponent = project.getComponent(WeaveBuildComponent.class)
                    .or(() -> project.getComponent(DefaultBuilderComponent.class))
                    .orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveBuildComponent.class + "` component registered."));
            injectContextIfRequired(weaveBuildComponent);
            this.buildManager = weaveBuildComponent;
        }
        return this.buildManager;
    }

    @Override
    public SampleDataComponent sampleDataManager() {
        // Assigns the field before injecting, unlike the other accessors. The lookup, fallback and
        // throwing behavior are otherwise the same.
        if (this.sampleData == null) {
            this.sampleData = project.getComponent(SampleDataComponent.class)
                    .or(() -> project.getComponent(DefaultSampleDataComponent.class))
                    .orElseThrow(() -> new RuntimeException("Unable to find: `" + SampleDataComponent.class + "` component registered."));
            injectContextIfRequired(this.sampleData);
        }
        return this.sampleData;
    }

    @Override
    public WeaveMetadataProviderComponent metadataProvider() {
        // Resolves the metadata provider through the interface type, then the default class,
        // injects the context and caches the result.
        if (this.metadataProvider == null) {
            final WeaveMetadataProviderComponent weaveMetadataProviderComponent = project.getComponent(WeaveMetadataProviderComponent.class)
                    .or(() -> project.getComponent(DefaultMetadataProviderComponent.class))
                    .orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveMetadataProviderComponent.class + "` component registered."));
            injectContextIfRequired(weaveMetadataProviderComponent);
            this.metadataProvider = weaveMetadataProviderComponent;
        }
        return this.metadataProvider;
    }

    @Override
    public AgentExecutorManager agentExecutorManager() {
        // Resolves the agent executor manager through the same fallback chain. Once cached, later
        // lifecycle phases reuse the same instance.
        if (this.agentExecutorManager == null) {
            final AgentExecutorManager agentExecutorManager = project.getComponent(AgentExecutorManager.class)
                    .or(() -> project.getComponent(DefaultAgentExecutorManager.class))
                    .orElseThrow(() -> new RuntimeException("Unable to find: `" + AgentExecutorManager.class + "` component registered."));
            injectContextIfRequired(agentExecutorManager);
            this.agentExecutorManager = agentExecutorManager;
        }
        return this.agentExecutorManager;
    }

    /**
     * Only components implementing ProjectKindContextAware receive the project-scoped context and
     * this adapter. Others are left untouched.
     */
    private void injectContextIfRequired(ComponentLifecycle component) {
        if (component instanceof ProjectKindContextAware) {
            ((ProjectKindContextAware) component).injectContext(this.context, this);
        }
    }

    @Override
    public Set<File> watchedFolders() {
        // Returns the current immutable snapshot, or an empty set before any update.
        return watchedFolders.get();
    }

    @Override
    public void updateWatchedFolders(Set<File> folders) {
        // Stores an immutable copy, so later changes to the caller's set have no effect here.
        // Set.copyOf throws on a null set or a null element.
        watchedFolders.set(Set.copyOf(folders));
    }

    @Override
    public String toString() {
        return "ProjectKindAdapter{" +
                "project=" + project.getName() +
                ", projectKindName='" + projectKindName + '\'' +
                '}';
    }
}
