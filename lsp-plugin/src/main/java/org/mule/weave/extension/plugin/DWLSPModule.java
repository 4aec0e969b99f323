/*
 * Configures the Guice bindings for the DataWeave language-server plugin. It maps core service
 * interfaces to their default implementations and registers four project initializers. It also
 * adds many component factories to a shared set, two protocol handlers to a string-keyed map and
 * one LLM tool provider to its own set. Most provider methods just ask the injector for a concrete
 * class, so those classes still get their own constructor dependencies injected. Two more
 * providers create a named singleton event bus and a singleton Maven diagnostic manager, which
 * uses the WorkspaceServiceManager bound in configure.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.ProvidesIntoMap;
import com.google.inject.multibindings.ProvidesIntoSet;
import com.google.inject.multibindings.StringMapKey;
import com.google.inject.name.Named;

import org.mule.dx.platform.api.MuleDXModule;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.dx.platform.api.utils.eventbus.EventBus;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;
import org.mule.weave.extension.api.extension.command.WeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.api.extension.command.WeaveRunPreviewCommandFactory;
import org.mule.weave.extension.api.llm.tools.LLMToolProvider;
import org.mule.weave.extension.api.metadata.DWTypeTransformer;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.plugin.bat.dependencies.BatDependenciesComponentFactory;
import org.mule.weave.extension.plugin.bat.dependencies.BatDependencyModelManagerFactory;
import org.mule.weave.extension.plugin.bat.features.BatFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.bat.metadata.BatMetadataProviderComponentFactory;
import org.mule.weave.extension.plugin.bat.project.BatProjectInitializer;
import org.mule.weave.extension.plugin.bat.structure.BatProjectStructureComponentFactory;
import org.mule.weave.extension.plugin.command.DefaultWeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.plugin.command.DefaultWeaveRunPreviewCommandFactory;
import org.mule.weave.extension.plugin.common.DefaultAgentExecutorManagerFactory;
import org.mule.weave.extension.plugin.common.DefaultBuilderComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultDependencyComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultMetadataProviderComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultProjectStructureComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultSampleDataComponentFactory;
import org.mule.weave.extension.plugin.llm.tools.BasicWeaveLLMToolProvider;
import org.mule.weave.extension.plugin.llm.tools.LLMToolManager;
import org.mule.weave.extension.plugin.lsp.DefaultWorkspaceServiceManager;
import org.mule.weave.extension.plugin.lsp.WorkspaceExtensionsManager;
import org.mule.weave.extension.plugin.lsp.jobs.DefaultJobManagerServiceProvider;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.extension.plugin.maven.builder.MavenBuildManagerFactory;
import org.mule.weave.extension.plugin.maven.components.DataWeaveMavenDependencyModelManagerFactory;
import org.mule.weave.extension.plugin.maven.dependencies.MavenDependencyComponentFactory;
import org.mule.weave.extension.plugin.maven.diagnostics.MavenDiagnosticManager;
import org.mule.weave.extension.plugin.maven.features.MavenFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.maven.project.MavenProjectInitializer;
import org.mule.weave.extension.plugin.maven.resolver.DefaultMavenManagerFactory;
import org.mule.weave.extension.plugin.maven.resolver.MavenManagerFactory;
import org.mule.weave.extension.plugin.maven.sample.MavenSampleDataComponentFactory;
import org.mule.weave.extension.plugin.maven.structure.MavenProjectStructureProviderFactory;
import org.mule.weave.extension.plugin.metadata.DefaultDWTypeTransformer;
import org.mule.weave.extension.plugin.project.DefaultProjectKindFactory;
import org.mule.weave.extension.plugin.project.DefaultWeaveServiceManager;
import org.mule.weave.extension.plugin.project.ProjectExtensionsManager;
import org.mule.weave.extension.plugin.project.WeaveServiceManager;
import org.mule.weave.extension.plugin.protocol.DataWeaveProtocolHandler;
import org.mule.weave.extension.plugin.protocol.DefaultDataWeaveProtocolService;
import org.mule.weave.extension.plugin.services.DefaultDiagnosticServiceFactory;
import org.mule.weave.extension.plugin.services.ast.DefaultAstNodeServiceFactory;
import org.mule.weave.extension.plugin.services.event.EventBroadcastServiceFactory;
import org.mule.weave.extension.plugin.services.filesystem.DefaultProjectVirtualFileSystemServiceFactory;
import org.mule.weave.extension.plugin.services.indexer.DefaultIndexServiceFactory;
import org.mule.weave.extension.plugin.services.mapping.DefaultMappingServiceFactory;
import org.mule.weave.extension.plugin.services.metadata.SampleBasedMetadataProviderServiceFactory;
import org.mule.weave.extension.plugin.services.sample.SampleDataResourcesBasedOnWeaveScenariosServiceFactory;
import org.mule.weave.extension.plugin.sfdc.dependencies.SFDXDependenciesComponentFactory;
import org.mule.weave.extension.plugin.sfdc.dependencies.SFDXDependencyModelManagerFactory;
import org.mule.weave.extension.plugin.sfdc.features.SFDXFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.sfdc.project.SFDXProjectInitializer;
import org.mule.weave.extension.plugin.sfdc.structure.SFDXProjectStructureComponentFactory;
import org.mule.weave.extension.plugin.spell.components.SpellDependencyModelManagerFactory;
import org.mule.weave.extension.plugin.spell.dependencies.SpellDependenciesComponentFactory;
import org.mule.weave.extension.plugin.spell.features.SpellFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.spell.project.SpellProjectInitializer;
import org.mule.weave.extension.plugin.spell.structure.SpellProjectStructureComponentFactory;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

public class DWLSPModule extends MuleDXModule {

  /**
   * Adds an entry under the key "mule.dx.dataweave.protocol" to the injected Map<String,
   * ProtocolHandler>. Map bindings reject duplicate keys by default, so a second method using this
   * key would fail when the injector is built.
   */
  @ProvidesIntoMap
  @StringMapKey("mule.dx.dataweave.protocol")
  @Inject
  public ProtocolHandler weaveProtocolHandler(Injector injector) {
    // Fetching through the injector instead of calling new lets Guice supply the handler's
    // constructor dependencies and apply any scope declared on that class.
    return injector.getInstance(DataWeaveProtocolHandler.class);
  }

  /**
   * Registers DataWeaveLSPComponent as the handler under "mule.dx.dataweave". The key string is
   * the only thing that identifies the entry, so changing it changes what a lookup by that string
   * returns.
   */
  @ProvidesIntoMap
  @StringMapKey("mule.dx.dataweave")
  @Inject
  public ProtocolHandler getLsp(Injector injector) {
    return injector.getInstance(DataWeaveLSPComponent.class);
  }

  /**
   * These are linked bindings: wherever one of these interfaces is injected, Guice builds the
   * target class instead. Swapping an implementation only means changing its target here.
   */
  @Override
  protected void configure() {
    binder().bind(JobManagerServiceProvider.class).to(DefaultJobManagerServiceProvider.class);
    binder().bind(WorkspaceServiceManager.class).to(DefaultWorkspaceServiceManager.class);
    binder().bind(ProjectKindFactory.class).to(DefaultProjectKindFactory.class);
    // These untargetted bindings register the concrete classes with the injector, so Guice can
    // prepare their dependencies eagerly instead of discovering them on first use.
    binder().bind(ProjectExtensionsManager.class);
    binder().bind(WorkspaceExtensionsManager.class);
    // Nothing in this module calls these builder and command factory bindings directly; they are
    // only visible to classes that inject the interfaces.
    binder().bind(WeaveLanguageServerBuilder.class).to(DefaultWeaveLanguageServerBuilder.class);
    binder().bind(WeaveRunPreviewCommandFactory.class).to(DefaultWeaveRunPreviewCommandFactory.class);
    binder().bind(WeaveCreateInputSampleCommandFactory.class).to(DefaultWeaveCreateInputSampleCommandFactory.class);
    binder().bind(MavenManagerFactory.class).to(DefaultMavenManagerFactory.class);
    binder().bind(WeaveServiceManager.class).to(DefaultWeaveServiceManager.class);
    binder().bind(DWTypeTransformer.class).to(DefaultDWTypeTransformer.class);
    binder().bind(DataWeaveProtocolService.class).to(DefaultDataWeaveProtocolService.class);
    // LLMToolManager is registered the same untargetted way. The LLMToolProvider contributed
    // further down belongs to a separate multibinding, not to this one.
    binder().bind(LLMToolManager.class);

    // Builds a Set<ProjectInitializer> with four members. The set iterates in the order the
    // bindings are added, so the Maven initializer comes first and the Spell one last.
    Multibinder<ProjectInitializer> projectInitializerMultibinder = Multibinder.newSetBinder(binder(), ProjectInitializer.class);
    projectInitializerMultibinder.addBinding().to(MavenProjectInitializer.class);
    projectInitializerMultibinder.addBinding().to(BatProjectInitializer.class);
    projectInitializerMultibinder.addBinding().to(SFDXProjectInitializer.class);
    projectInitializerMultibinder.addBinding().to(SpellProjectInitializer.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDiagnosticsService(Injector injector) {
    return injector.getInstance(DefaultDiagnosticServiceFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createBasedMetadataProviderService(Injector injector) {
    return injector.getInstance(SampleBasedMetadataProviderServiceFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createIndexService(Injector injector) {
    // The index, sample-data, AST, virtual file system and event broadcast factories that follow
    // are contributed the same way, each resolved through the injector.
    return injector.getInstance(DefaultIndexServiceFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createWeaveSampleDataResourcesService(Injector injector) {
    return injector.getInstance(SampleDataResourcesBasedOnWeaveScenariosServiceFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createAstNodeService(Injector injector) {
    return injector.getInstance(DefaultAstNodeServiceFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createProjectVirtualFileSystemService(Injector injector) {
    return injector.getInstance(DefaultProjectVirtualFileSystemServiceFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createEventBroadcastService(Injector injector) {
    return injector.getInstance(EventBroadcastServiceFactory.class);
  }

  /**
   * The Maven-named factories start here and continue through the sample-data one. They are spread
   * among other methods, but every one of them lands in the same unordered-by-name set.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDependencyManagerComponent(Injector injector) {
    return injector.getInstance(DataWeaveMavenDependencyModelManagerFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createProjectStructure(Injector injector) {
    return injector.getInstance(MavenProjectStructureProviderFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createMavenBuild(Injector injector) {
    return injector.getInstance(MavenBuildManagerFactory.class);
  }

  /**
   * Unlike its neighbours, this method returns LLMToolProvider, so Guice puts the result in a
   * separate Set<LLMToolProvider>; a provider method's return type decides which set it joins.
   */
  @ProvidesIntoSet
  @Inject
  public LLMToolProvider createWeaveToolProvider(Injector injector) {
    return injector.getInstance(BasicWeaveLLMToolProvider.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createMavenFeatureDescriptor(Injector injector) {
    return injector.getInstance(MavenFeatureDescriptorComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createMavenDependency(Injector injector) {
    return injector.getInstance(MavenDependencyComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createMavenSampleDataComponent(Injector injector) {
    return injector.getInstance(MavenSampleDataComponentFactory.class);
  }

  /**
   * Both a Maven and a default sample-data factory are contributed, so the set holds both. Nothing
   * in this module chooses one over the other.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDefaultSampleDataComponent(Injector injector) {
    return injector.getInstance(DefaultSampleDataComponentFactory.class);
  }

  /**
   * The Default* factories from here to the agent executor manager are added next to the
   * project-specific ones; they do not replace them.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDefaultDependency(Injector injector) {
    return injector.getInstance(DefaultDependencyComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDefaultBuild(Injector injector) {
    return injector.getInstance(DefaultBuilderComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDefaultProjectStructure(Injector injector) {
    return injector.getInstance(DefaultProjectStructureComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createDefaultMetadataProvider(Injector injector) {
    return injector.getInstance(DefaultMetadataProviderComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createAgentExecutorManager(Injector injector) {
    return injector.getInstance(DefaultAgentExecutorManagerFactory.class);
  }

  /**
   * The BAT group contributes five factories: project structure, dependencies, dependency model
   * manager, feature descriptor and metadata provider.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createBATProjectStructure(Injector injector) {
    return injector.getInstance(BatProjectStructureComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createBATDependency(Injector injector) {
    return injector.getInstance(BatDependenciesComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createBATDependencyModelManager(Injector injector) {
    return injector.getInstance(BatDependencyModelManagerFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createBatFeatureDescriptorComponent(Injector injector) {
    return injector.getInstance(BatFeatureDescriptorComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createBATMetadataProvider(Injector injector) {
    return injector.getInstance(BatMetadataProviderComponentFactory.class);
  }

  /**
   * The SFDX group contributes four factories and, unlike BAT, has no metadata provider.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSFDXDependency(Injector injector) {
    return injector.getInstance(SFDXDependenciesComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSFDXDependencyModelManager(Injector injector) {
    return injector.getInstance(SFDXDependencyModelManagerFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSFDXProjectStructure(Injector injector) {
    return injector.getInstance(SFDXProjectStructureComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSFDXFeatureDescriptor(Injector injector) {
    return injector.getInstance(SFDXFeatureDescriptorComponentFactory.class);
  }

  /**
   * The Spell group likewise contributes four factories: feature descriptor, project structure,
   * dependencies and dependency model manager.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSpellFeatureDescriptor(Injector injector) {
    return injector.getInstance(SpellFeatureDescriptorComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSpellProjectStructure(Injector injector) {
    return injector.getInstance(SpellProjectStructureComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSpellDependenciesComponent(Injector injector) {
    return injector.getInstance(SpellDependenciesComponentFactory.class);
  }

  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createSpellMavenDependencyModelManager(Injector injector) {
    return injector.getInstance(SpellDependencyModelManagerFactory.class);
  }

  /**
   * The mapping service factory is the last set element. Adding another factory takes one more
   * method of this shape and no change to configure.
   */
  @ProvidesIntoSet
  @Inject
  public ComponentFactory<?> createMappingService(Injector injector) {
    return injector.getInstance(DefaultMappingServiceFactory.class);
  }

  @Singleton
  @Provides
  @Named("dwbus")
  public IEventBus createDwEventBus() {
    // Because of the singleton scope, this constructor runs once per injector, not once per
    // injection.
    return new EventBus("DataWeave");
  }

  /**
   * Singleton scope means every MavenDiagnosticManager injection shares one instance, tied to the
   * publisher obtained when it was first created.
   */
  @Inject
  @Provides
  @Singleton
  public MavenDiagnosticManager createMavenDiagnosticManager(WorkspaceServiceManager workspaceServiceManager) {
    // The WorkspaceServiceManager parameter resolves to DefaultWorkspaceServiceManager through the
    // linked binding in configure. Only its diagnostics publisher service is passed on.
    return new MavenDiagnosticManager(workspaceServiceManager.diagnosticsPublisherService());
  }
}
