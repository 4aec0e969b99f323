/*
 * Resolves a Maven project's dependency model from its POM and publishes POM diagnostics along the
 * way. Each load runs as a scheduled job that creates a MavenManager, loads the effective model,
 * then resolves either every module of an aggregator POM or the single module. Parse and
 * resolution diagnostics are cleared on success and published on failure. Partial results are
 * returned where the resolver allows. The manager is closed at the end of every fetch, whether it
 * succeeded or failed.
 */
package org.mule.weave.extension.plugin.maven.components;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.maven.model.Model;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.mule.dx.platform.api.dependency.DependencyModelMutator;
import org.mule.dx.platform.api.event.DependencyModelChangeEvent;
import org.mule.dx.platform.api.event.ProjectDescriptorChangedEvent;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.task.JobsManager;
import org.mule.dx.platform.api.task.ProgressMonitor;
import org.mule.maven.client.api.model.RemoteRepository;
import org.mule.weave.extension.plugin.maven.components.model.MavenDependencyModelUtils;
import org.mule.weave.extension.plugin.maven.dependencies.MavenDependencyModelManagerForceUpdateCapable;
import org.mule.weave.extension.plugin.maven.diagnostics.MavenDiagnosticManager;
import org.mule.weave.extension.plugin.maven.resolver.MavenDependencyResolver;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.resolver.MavenManagerFactory;
import org.mule.weave.extension.plugin.maven.resolver.MavenModelLoader;
import org.mule.weave.extension.plugin.maven.resolver.MavenResolverException;
import org.mule.weave.extension.plugin.maven.resolver.strategy.ModuleResolutionOutcome;
import org.mule.weave.extension.plugin.maven.resolver.strategy.MultiModuleResolutionResult;
import org.mule.weave.lsp.utils.ProjectNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWeaveMavenDependencyModelManager implements MavenDependencyModelManager, MavenDependencyModelManagerForceUpdateCapable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataWeaveMavenDependencyModelManager.class);
  @Inject
  private Provider<MavenManagerFactory> mavenManagerFactoryProvider;
  @Inject
  private JobsManager jobsManager;
  private final Project project;
  private final File pom;
  private final MavenDiagnosticManager mavenDiagnosticManager;

  public DataWeaveMavenDependencyModelManager(Project project, MavenDiagnosticManager mavenDiagnosticManager) {
    this.project = project;
    // The POM file is the project descriptor's source, fixed at construction.
    this.pom = new File(project.getProjectDescriptor().getSource());
    this.mavenDiagnosticManager = mavenDiagnosticManager;
  }

  private MavenDependencyModel doFetchModel(boolean forceUpdate, ProgressMonitor monitor) {
    LOGGER.debug("Resolving Maven dependencies for '{}'", project.getName());
    Path pomPath = pom.toPath();
    // forceUpdate is handed to the factory; the created manager is owned by this method and closed
    // in the finally block.
    MavenManager mavenManager = this.mavenManagerFactoryProvider.get().create(forceUpdate);
    try {
      MavenModelLoader mavenModelLoader = mavenManager.getMavenModelLoader();
      MavenDependencyResolver mavenDependencyResolver = mavenManager.getDependencyResolver();
      monitor.reportProgress("Resolving dependency tree...");

      Model effectiveModel;
      try {
        // Parse diagnostics are cleared on success; on failure they are published for the POM and
        // the exception is rethrown, so a broken POM stops the whole fetch.
        effectiveModel = mavenModelLoader.effectiveModel(pom);
        mavenDiagnosticManager.clearPomParsingDiagnostics(pomPath);
      } catch (MavenResolverException mavenResolverException) {
        mavenDiagnosticManager.publishPomParsingDiagnostics(mavenResolverException, pomPath);
        throw mavenResolverException;
      }

      DependencyNode rootNode;
      // Packaging "pom" marks an aggregator, so every module is resolved; any other packaging,
      // e.g. "jar", resolves only this POM.
      if ("pom".equals(effectiveModel.getPackaging())) {
        rootNode = resolveMultiModule(mavenDependencyResolver, effectiveModel);
      } else {
        rootNode = resolveSingleModule(mavenDependencyResolver, effectiveModel, pomPath);
      }
      // The model is built from the descriptor source, the effective model and whichever root node
      // was resolved, which may be a partial tree.
      MavenDependencyModel mavenDependencyModel =
          MavenDependencyModelUtils.asMavenDependencyModel(this.project.getProjectDescriptor().getSource(), effectiveModel, rootNode);
      monitor.reportProgress("Dependencies resolved.");
      LOGGER.debug("Maven dependencies resolved for '{}'", project.getName());
      return mavenDependencyModel;
    } finally {
      try {
        // Close failures are swallowed so they cannot replace the returned model or the exception
        // already propagating.
        mavenManager.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Each module's outcome updates that module's own diagnostics. Failures are only logged, and the
   * flattened root is returned even when some modules failed.
   */
  private DependencyNode resolveMultiModule(MavenDependencyResolver resolver, Model effectiveModel) {
    MultiModuleResolutionResult result = resolver.getMultiModuleResolutionResult(effectiveModel);
    for (ModuleResolutionOutcome outcome : result.getOutcomes()) {
      // A module model without a POM file yields a null path, which is passed as is to the
      // diagnostic manager.
      Path modulePomPath = outcome.getModule().getModel().getPomFile() != null
          ? outcome.getModule().getModel().getPomFile().toPath() : null;
      if (outcome.succeeded()) {
        mavenDiagnosticManager.clearDependencyResolutionDiagnostics(modulePomPath);
      } else {
        mavenDiagnosticManager.publishDependencyResolutionDiagnostics(outcome.getError(), modulePomPath);
      }
    }
    if (result.hasFailures()) {
      LOGGER.warn("Partial multi-module resolution for '{}': some modules failed", project.getName());
    }
    return result.getFlattenedRoot();
  }

  private DependencyNode resolveSingleModule(MavenDependencyResolver resolver, Model effectiveModel, Path pomPath) {
    try {
      DependencyNode rootNode = resolver.getDependencyNodeWithTransitive(effectiveModel);
      mavenDiagnosticManager.clearDependencyResolutionDiagnostics(pomPath);
      return rootNode;
    } catch (MavenResolverException e) {
      mavenDiagnosticManager.publishDependencyResolutionDiagnostics(e, pomPath);
      // Even with MavenResolverException, we want to allow "Partial Resolution"
      // if the underlying cause produced a resolution result with a root.
      DependencyResolutionException dre = findCause(e, DependencyResolutionException.class);
      // Partial resolution needs a DependencyResolutionException somewhere in the cause chain
      // carrying a result with a root. For example, a MavenResolverException wrapping such an
      // exception returns that root; otherwise the original exception is rethrown after its
      // diagnostics were published.
      if (dre != null && dre.getResult() != null && dre.getResult().getRoot() != null) {
        LOGGER.warn("Partial dependency resolution for '{}': returning resolved subset", project.getName());
        return dre.getResult().getRoot();
      }
      throw e;
    }
  }

  @Override
  public CompletableFuture<MavenDependencyModel> loadModel() {
    // Same fetch as loadModel(false), differing only in the job title.
    return jobsManager.createJob(String.format("Resolving Maven Dependencies [%s]", ProjectNames.displayName(project)), monitor -> doFetchModel(false, monitor)).schedule();
  }

  @Override
  public CompletableFuture<MavenDependencyModel> loadModel(boolean forceUpdate) {
    return jobsManager.createJob(String.format("Resolving Maven dependencies for project - '%s'", ProjectNames.displayName(project)), monitor -> doFetchModel(forceUpdate, monitor)).schedule();
  }

  @Override
  public void onDependencyModelChanged(DependencyModelChangeEvent dependencyModelChangeEvent) {
    // No-op
  }

  @Override
  public void onProjectDescriptorContentChange(ProjectDescriptorChangedEvent projectDescriptorChangedEvent) {
    // No-op
  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }

  @Override
  public Optional<DependencyModelMutator<MavenDependencyModel>> mutator() {
    return Optional.empty();
  }

  @Override
  public RemoteRepository getAnypointExchangeRepository() {
    return null;
  }

  /**
   * Walks the cause chain from t itself and returns the first throwable of the given type, or null
   * if none matches.
   */
  private static <T extends Throwable> T findCause(Throwable t, Class<T> type) {
    for (Throwable current = t; current != null; current = current.getCause()) {
      if (type.isInstance(current)) {
        return type.cast(current);
      }
      // Stops when a throwable reports itself as its own cause, which would otherwise repeat the
      // same element forever.
      if (current.getCause() == current) {
        break;
      }
    }
    return null;
  }
}
