/*
 * Builds the dependency model of a non-Maven project from its registered WeaveDependencyComponent.
 * start() looks that component up on the project, and loadModel() later schedules a job that asks
 * it for a root model. The component's dependencies are merged into the identity of the project
 * root model given at construction. Change events are ignored and no mutator is offered, so the
 * model is recomputed only when loadModel is called.
 */
package org.mule.weave.extension.plugin.maven.components;

import com.google.inject.Inject;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.dx.platform.api.dependency.DependencyModel;
import org.mule.dx.platform.api.dependency.DependencyModelManager;
import org.mule.dx.platform.api.dependency.DependencyModelMutator;
import org.mule.dx.platform.api.event.DependencyModelChangeEvent;
import org.mule.dx.platform.api.event.ProjectDescriptorChangedEvent;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.task.JobsManager;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.plugin.maven.components.model.DefaultDependencyModel;
import org.mule.weave.lsp.utils.ProjectNames;

public class DataWeaveDependencyModelManager implements DependencyModelManager {

  @Inject
  private JobsManager jobsManager;
  private final Project project;
  private final DependencyModel projectRootDependencyModel;
  /**
   * Set only by start(); loadModel must not run before start.
   */
  private WeaveDependencyComponent weaveDependencyComponent;

  public DataWeaveDependencyModelManager(Project project, DependencyModel projectRootDependencyModel) {

    this.project = project;
    this.projectRootDependencyModel = projectRootDependencyModel;
  }

  @Override
  public CompletableFuture<DependencyModel> loadModel() {

    // The job's label uses the project's display name, and the returned future completes with the
    // job's result.
    return jobsManager.createJob(String.format("Maven dependencies resolver - '%s'", ProjectNames.displayName(project)), monitor -> {
      return doGetDependencyModel();
    }).schedule();
  }

  private DependencyModel doGetDependencyModel() {
    final DependencyModel rootDependencyModel = this.weaveDependencyComponent.rootDependencyModel();
    if (rootDependencyModel != null) {
      // Keeps the id, system id, version and location of the project root model but swaps in the
      // component's dependencies, copied into a new list.
      return new DefaultDependencyModel(this.projectRootDependencyModel.getId(), rootDependencyModel.getDependencies().stream().toList(),
                                        this.projectRootDependencyModel.getSystemID(), this.projectRootDependencyModel.getVersion(),
                                        this.projectRootDependencyModel.getLocation());
    } else {
      // With no root model from the component, the original project root model is returned
      // unchanged, so loadModel always yields a model.
      return this.projectRootDependencyModel;
    }
  }

  @Override
  public void start() {
    // Fails fast with a RuntimeException naming the interface when the project has no
    // WeaveDependencyComponent registered.
    this.weaveDependencyComponent =
        this.project.getComponent(WeaveDependencyComponent.class).orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveDependencyComponent.class + "` component registered."));
  }

  @Override
  public void stop() {

  }

  @Override
  public void onDependencyModelChanged(DependencyModelChangeEvent dependencyModelChangeEvent) {

  }

  @Override
  public void onProjectDescriptorContentChange(ProjectDescriptorChangedEvent projectDescriptorChangedEvent) {

  }

  @Override
  public Optional<DependencyModelMutator<MavenDependencyModel>> mutator() {
    return Optional.empty();
  }
}
