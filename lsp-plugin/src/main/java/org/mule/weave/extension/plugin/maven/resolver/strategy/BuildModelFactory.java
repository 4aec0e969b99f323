/*
 * Builds a BuildModel tree from a root Maven model by loading each listed module's pom.xml through
 * the caller's ModelLoader. It recurses depth first into each loaded module. A shared list of
 * visited ids makes each model enter the tree only once. A module whose POM cannot be loaded is
 * logged and recorded in skippedModules, and the rest of the tree is still built.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Model;
import org.mule.weave.extension.plugin.maven.resolver.MavenResolverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildModelFactory {

  private static final Logger logger = LoggerFactory.getLogger(BuildModelFactory.class);

  public static BuildModel createBuildModel(Model rootModel, ModelLoader modelLoader) {
    // Overload for callers that do not need to know which modules were skipped.
    return createBuildModel(rootModel, modelLoader, new ArrayList<>());
  }

  public static BuildModel createBuildModel(Model rootModel, ModelLoader modelLoader, List<String> skippedModules) {
    BuildModel.Builder builder = BuildModel.builder();
    // One list is shared by the whole recursion, so a module reachable from two parents is
    // attached only under the first one reached.
    List<String> visitedModels = new ArrayList<>();
    buildModel(rootModel, builder, visitedModels, modelLoader, skippedModules);
    return builder.build();
  }

  private static void buildModel(Model model, BuildModel.Builder builder, List<String> visitedModels, ModelLoader modelLoader, List<String> skippedModules) {
    // The id is recorded before recursing, so a module that lists an ancestor among its modules is
    // not entered again.
    visitedModels.add(model.getId());
    builder.model(model);
    getModules(model, modelLoader, skippedModules).forEach(subModule -> {
      if (!visitedModels.contains(subModule.getId())) {
        buildModel(subModule, builder.module(), visitedModels, modelLoader, skippedModules);
      }
    });
  }

  private static List<Model> getModules(Model model, ModelLoader modelLoader, List<String> skippedModules) {
    File projectDirectory = model.getProjectDirectory();
    List<Model> result = new ArrayList<>();

    for (String module : model.getModules()) {
      // Each module entry is taken as a directory holding pom.xml, relative to the current
      // project's directory; for example, "core" under /work/app gives /work/app/core/pom.xml.
      File pomFile = new File(projectDirectory, module + File.separator + "pom.xml");
      try {
        result.add(getSubmodule(pomFile, modelLoader));
      } catch (MavenResolverException e) {
        logger.warn("Skipping unresolvable submodule '{}': {}", module, e.getMessage());
        // The module path string, not a model id, is recorded, and the loop goes on with the
        // remaining modules.
        skippedModules.add(module);
      }
    }

    return result;
  }

  private static Model getSubmodule(File pomFile, ModelLoader modelLoader) {
    Model submodule = modelLoader.loadModel(pomFile);
    // Setting the POM file makes getProjectDirectory return its parent, so this submodule's own
    // modules resolve relative to its directory.
    submodule.setPomFile(pomFile);
    return submodule;
  }

  /**
   * Loads a Maven {@link Model} from a POM file.
   */
  public interface ModelLoader {
    Model loadModel(File pomFile);
  }

}
