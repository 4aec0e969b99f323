/*
 * Resolves the dependencies of a multi-module Maven project. It builds the module tree, then
 * resolves each module on a copied session whose workspace reader serves sibling modules from
 * their build output directory or POM. A module that fails is recorded as a failed outcome instead
 * of stopping the others, and its partial graph is kept when one was collected. The graphs of all
 * outcomes are then merged into one flattened root. resolve() wraps that root in a single
 * DependencyResult to meet the ResolverStrategy contract.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import eu.maveniverse.maven.mima.context.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.DefaultDependencyNode;
import org.eclipse.aether.impl.RemoteRepositoryManager;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.util.artifact.ArtifactIdUtils;
import org.eclipse.aether.util.filter.ScopeDependencyFilter;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.mule.weave.extension.plugin.maven.resolver.utils.MavenModelConverter;
import org.mule.weave.extension.plugin.maven.utils.FilterUtils;

public class MultiModuleProjectResolverStrategy implements ResolverStrategy {

  private final Model rootProjectModel;
  private final Context context;
  /**
   * Passed to ScopeDependencyFilter as excluded scopes, so nodes with these scopes are dropped
   * from each module's resolved result.
   */
  private final String[] scopesToExclude;
  private final BuildModelFactory.ModelLoader modelLoader;

  public MultiModuleProjectResolverStrategy(Model rootProjectModel, Context context, String[] scopesToExclude,
                                            BuildModelFactory.ModelLoader modelLoader) {
    this.rootProjectModel = rootProjectModel;
    this.context = context;
    this.scopesToExclude = scopesToExclude;
    this.modelLoader = modelLoader;
  }

  @Override
  public DependencyResult resolve() throws DependencyResolutionException {
    // Module failures are caught inside resolveModules, so a failing module only leaves out its
    // graph, or contributes a partial one, instead of making this call fail.
    MultiModuleResolutionResult multiResult = resolveModules();
    // Expose the per-module outcomes as a single flattened DependencyResult.
    return buildLegacyResult(multiResult);
  }

  /**
   * Resolves each reactor module independently, isolating failures so that one failing
   * module does not abort resolution of the others.
   *
   * @return the per-module outcomes plus the flattened root node
   */
  public MultiModuleResolutionResult resolveModules() {
    // The skipped-modules list is discarded here, so modules whose POM could not be loaded are
    // simply absent from the tree.
    BuildModel buildModel = BuildModelFactory.createBuildModel(rootProjectModel, modelLoader, new ArrayList<>());

    // Copying the context's session keeps the workspace reader local to this resolution and leaves
    // the shared session unchanged.
    DefaultRepositorySystemSession repositorySystemSession = new DefaultRepositorySystemSession(context.repositorySystemSession()).setWorkspaceReader(new MultiModuleWorkspaceReader(buildModel));

    List<ModuleResolutionOutcome> outcomes = new ArrayList<>();
    // getAllModels lists the root first, then modules depth first. Outcomes keep that order, which
    // decides which duplicate node survives when the graphs are flattened.
    for (BuildModel module : buildModel.getAllModels()) {
      try {
        DependencyResult result = resolve(repositorySystemSession, module.getModel(), scopesToExclude);
        outcomes.add(ModuleResolutionOutcome.success(module, result));
      } catch (DependencyResolutionException e) {
        // Isolate the failing module rather than aborting the whole reactor.
        outcomes.add(ModuleResolutionOutcome.failure(module, e));
      }
    }

    DefaultDependencyNode rootNode = buildFlattenedRoot(buildModel, outcomes);
    return new MultiModuleResolutionResult(outcomes, rootNode);
  }

  private DefaultDependencyNode buildFlattenedRoot(BuildModel buildModel, List<ModuleResolutionOutcome> outcomes) {
    List<String> reactorArtifactIds = buildModel.getAllModels()
            .stream()
            .map(BuildModel::getModel)
            .map(m -> m.getGroupId() + ":" + m.getArtifactId() + ":" + m.getVersion())
            .collect(Collectors.toList());

    // The root node stands for the root project and is converted from its model with the session's
    // artifact type registry.
    DefaultDependencyNode rootNode = new DefaultDependencyNode(MavenModelConverter.asDependency(buildModel.getModel(), context.repositorySystemSession().getArtifactTypeRegistry()));
    // Only outcomes that carry a collected graph contribute their subtree to the flattened graph.
    rootNode.setChildren(outcomes.stream()
            .filter(o -> o.getResult() != null)
            .flatMap(o -> o.getResult().getRoot().getChildren().stream())
            .collect(Collectors.toList()));

    // The preorder walk lists nodes in outcome order, so for a repeated artifact id the node from
    // the earlier module is kept.
    PreorderNodeListGenerator nlg = new PreorderNodeListGenerator();
    rootNode.accept(nlg);
    // Flatten the whole graph into direct children, dropping the reactor modules
    // themselves and keeping the first node seen for each artifact id.
    rootNode.setChildren(nlg.getNodes().stream()
            .filter(d -> !reactorArtifactIds.contains(d.getArtifact().getGroupId() + ":"
                    + d.getArtifact().getArtifactId() + ":"
                    + d.getArtifact().getVersion()))
            .filter(FilterUtils.distinctByKey(node -> ArtifactIdUtils.toId(node.getArtifact())))
            .collect(Collectors.toList()));
    return rootNode;
  }

  /**
   * Builds a single flattened {@link DependencyResult} from the per-module outcomes.
   */
  DependencyResult buildLegacyResult(MultiModuleResolutionResult multiResult) {
    // The request is borrowed from the first outcome that has a graph. With none, an empty request
    // with an empty CollectRequest is built so the result never holds a null request.
    DependencyRequest request = multiResult.getOutcomes().stream()
            .filter(o -> o.getResult() != null)
            .map(ModuleResolutionOutcome::getResult)
            .map(DependencyResult::getRequest)
            .findFirst()
            .orElseGet(() -> {
              DependencyRequest emptyRequest = new DependencyRequest();
              emptyRequest.setCollectRequest(new CollectRequest());
              return emptyRequest;
            });

    DependencyResult flattenedResult = new DependencyResult(request);
    flattenedResult.setRoot(multiResult.getFlattenedRoot());
    return flattenedResult;
  }

  /**
   * Resolves one module's own dependencies; the scopesToExclude parameter shadows the field of the
   * same name.
   */
  public DependencyResult resolve(RepositorySystemSession repositorySystemSession, Model model, String... scopesToExclude) throws DependencyResolutionException {
    CollectRequest collectRequest = new CollectRequest();

    // Convert Model dependencies and exclusions to Aether dependencies and exclusions
    collectRequest.setDependencies(MavenModelConverter.asDependencies(model.getDependencies(), context.repositorySystemSession().getArtifactTypeRegistry()));
    // Managed versions are only supplied when the model declares dependencyManagement.
    if (model.getDependencyManagement() != null) {
      collectRequest.setManagedDependencies(MavenModelConverter.asDependencies(model.getDependencyManagement().getDependencies(), context.repositorySystemSession().getArtifactTypeRegistry()));
    }

    // Set repositories based on context and model
    if (context.contextOverrides().isIgnoreArtifactDescriptorRepositories()) {
      collectRequest.setRepositories(context.remoteRepositories());
    } else {
      // Otherwise the model's repositories are merged with the context's, and the context's
      // repositories take precedence. Passing true marks the model's list as raw, so the session's
      // mirror, proxy and authentication settings are applied to it.
      List<RemoteRepository> newRemoteRepositories = context.lookup()
              .lookup(RemoteRepositoryManager.class)
              .orElseThrow(() -> new IllegalStateException("RemoteRepositoryManager not available"))
              .aggregateRepositories(context.repositorySystemSession(), context.remoteRepositories(), MavenModelConverter.asRemoteRepositories(model.getRepositories()), true);
      collectRequest.setRepositories(newRemoteRepositories);
    }

    // Build the dependency request with the filter
    DependencyRequest dependencyRequest = new DependencyRequest();
    dependencyRequest.setCollectRequest(collectRequest);
    dependencyRequest.setFilter(new ScopeDependencyFilter(scopesToExclude));

    // Throws DependencyResolutionException when collection or resolution fails; resolveModules
    // turns that into a failed outcome.
    return context.repositorySystem().resolveDependencies(repositorySystemSession, dependencyRequest);
  }

  /**
   * Resolves the project modules from their build output directories (or their POM files);
   * other artifacts are left to the regular repositories.
   */
  private class MultiModuleWorkspaceReader implements WorkspaceReader {

    private BuildModel buildModel;
    private WorkspaceRepository repository = new WorkspaceRepository();

    public MultiModuleWorkspaceReader(BuildModel buildModel) {
      this.buildModel = buildModel;
    }

    @Override
    public WorkspaceRepository getRepository() {
      return repository;
    }

    @Override
    public File findArtifact(Artifact artifact) {
      // Returns null when no module in the tree matches the artifact's coordinates, which leaves
      // the artifact to the regular repositories.
      return buildModel.findArtifact(artifact);
    }

    @Override
    public List<String> findVersions(Artifact artifact) {
      return buildModel.findVersions(artifact);
    }
  }
}
