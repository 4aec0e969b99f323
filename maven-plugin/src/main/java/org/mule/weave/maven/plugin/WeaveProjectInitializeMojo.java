/*
 * Adds the DataWeave source folder to the project's main resources and the three DataWeave test
 * folders to its test resources, so later build phases treat them like any other resource folder.
 * Each folder is added only when it exists and no resource with the same directory string is
 * already present, which keeps repeated runs from adding duplicates. Paths are written in
 * canonical or absolute form according to useCanonicalPath.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.util.List;

import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(
    name = "initialize",
    executionStrategy = "always",
    defaultPhase = LifecyclePhase.INITIALIZE,
    threadSafe = true
)
@Execute(goal = "initialize")
public class WeaveProjectInitializeMojo extends AbstractMojo {

  /**
   * The {@link MavenProject}.
   */
  @Parameter(property = "project", required = true, readonly = true)
  private MavenProject project;

  /**
   * Root source directory of the dw files.
   */
  @Parameter(defaultValue = "${project.basedir}/src/main/dw", required = true, readonly = true)
  private File sourceDir;

  /**
   * Root of the dw module integration test resources.
   */
  @Parameter(defaultValue = "${project.basedir}/src/test/dwmit", required = true, readonly = true)
  private File dwModuleIntegrationTest;

  /**
   * Root of the dw integration test resources.
   */
  @Parameter(defaultValue = "${project.basedir}/src/test/dwit", required = true, readonly = true)
  private File dwIntegrationTest;

  /**
   * Root of the dw test resources.
   */
  @Parameter(defaultValue = "${project.basedir}/src/test/dwtest", required = true, readonly = true)
  private File dwTest;

  /**
   * Defines whether to resolve the resources using the canonical path (default) or not.
   */
  @Parameter(property = "maven.scala.useCanonicalPath", defaultValue = "true")
  private boolean useCanonicalPath;

  public void execute() throws MojoExecutionException, MojoFailureException {
    try {
      // A null or missing folder is skipped, so projects without DataWeave sources pass through
      // unchanged.
      if (sourceDir != null && sourceDir.exists()) {
        // Register the dw source directory as a project resource
        final String path = pathOf(sourceDir, useCanonicalPath);

        if (resourceNotDefined(path, project.getResources())) {
          getLog().debug("Add Source directory: " + path);
          final Resource resource = new Resource();
          resource.setDirectory(path);
          project.addResource(resource);
        }
      }
      if (dwModuleIntegrationTest != null && dwModuleIntegrationTest.exists()) {
        final String path = pathOf(dwModuleIntegrationTest, useCanonicalPath);
        // The module integration, integration and unit test folders go through the same check, and
        // this order sets their order in the test resource list.
        defineTestResourceIfMissing(path);
      }
      if (dwIntegrationTest != null && dwIntegrationTest.exists()) {
        final String path = pathOf(dwIntegrationTest, useCanonicalPath);
        defineTestResourceIfMissing(path);
      }
      if (dwTest != null && dwTest.exists()) {
        final String path = pathOf(dwTest, useCanonicalPath);
        defineTestResourceIfMissing(path);
      }
    } catch (Exception exc) {
      throw new MojoExecutionException("Error while running initialize.", exc);
    }
  }

  private void defineTestResourceIfMissing(String path) {
    final List<Resource> testResources = project.getTestResources();
    if (resourceNotDefined(path, testResources)) {
      getLog().debug("Add Test Source directory: " + path);
      final Resource testResource = new Resource();
      testResource.setDirectory(path);
      project.addTestResource(testResource);
    }
  }

  /**
   * Used for both main and test resource lists.
   */
  private boolean resourceNotDefined(String path, List<Resource> resources) {
    // Matching is exact string equality on the directory, so the same folder written another way,
    // such as with .. or through a symlink, is not recognized and would be added again.
    return resources.stream().noneMatch(r -> r.getDirectory().equals(path));
  }

  /**
   * Canonical form resolves .. and symlinks and can throw IOException, while absolute form leaves
   * an absolute path as written, so /p/src/main/../main/dw keeps its .. there.
   */
  static String pathOf(File f, boolean canonical) throws Exception {
    return canonical ? f.getCanonicalPath() : f.getAbsolutePath();
  }

}
