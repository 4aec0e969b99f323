package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Test-scope resolution is required because the forked classpath comes from
 * getTestClasspathElements.
 */
@Mojo(
    name = "test",
    defaultPhase = LifecyclePhase.TEST,
    requiresDependencyCollection = ResolutionScope.TEST,
    requiresDependencyResolution = ResolutionScope.TEST
)
@Execute(goal = "test")
public class WeaveTestMojo extends AbstractMojo {

  @Parameter(property = "project", required = true, readonly = true)
  MavenProject project;

  @Parameter(defaultValue = "${project.build.directory}/weavetest-reports", required = true, readonly = false)
  File reportsDirectory;

  @Parameter(defaultValue = "${project.build.testSourceDirectory}/../dwtest", required = true, readonly = true)
  File dwTestDirectory;

  @Parameter(defaultValue = "${project.build.testSourceDirectory}/../dwit", required = true, readonly = true)
  File dwITDirectory;

  @Parameter(defaultValue = "${project.build.testSourceDirectory}/../dwmit", required = true, readonly = true)
  File dwmITDirectory;

  /**
   * Map of environment variables.
   */
  @Parameter
  Map<String, String> environmentVariables;

  /**
   * Map of system properties.
   */
  @Parameter
  Map<String, String> systemProperties;

  /**
   * <p>
   * Arbitrary JVM options to set on the command line.
   * </p>
   */
  @Parameter
  String argLine;

  /**
   * Defines if a HTML report should be generated.
   */
  @Parameter(defaultValue = "true")
  Boolean htmlReport;

  /**
   * <p>Option to print the forked process command line to console prior to execution.</p>
   */
  @Parameter( defaultValue = "false" )
  boolean logForkedProcessCommand;

  /**
   * Allows to launch Weave tests in debug mode.
   */
  @Parameter(defaultValue = "false")
  boolean jvmDebug;

  public void execute() throws MojoExecutionException, MojoFailureException {
    // Only the presence of skipTests matters. -DskipTests=false also skips.
    final boolean skipTests = System.getProperty("skipTests") != null;
    if (skipTests) {
      getLog().warn("Skipping Weave Tests.");
      return;
    }
    try {
      final List<String> dwITArgs = new ArrayList<String>();
      // Each integration runner is added only when its directory exists. Its canonical path
      // reaches the forked process as a system property, and the map is created lazily because
      // users may configure none.
      if (dwITDirectory.getCanonicalFile().exists()) {
        if (systemProperties == null) {
          systemProperties = new HashMap<>();
        }
        // Writes into the user-configured map, replacing any value the user set under the same
        // key.
        systemProperties.put("dwitDir", dwITDirectory.getCanonicalPath());
        dwITArgs.add("-test");
        dwITArgs.add("dw::test::DWITTestRunner");
      }
      if (dwmITDirectory.getCanonicalFile().exists()) {
        if (systemProperties == null) {
          systemProperties = new HashMap<>();
        }
        systemProperties.put("dwmitDir", dwmITDirectory.getCanonicalPath());
        dwITArgs.add("-test");
        dwITArgs.add("dw::test::DWMITTestRunner");
      }
      final WeaveRunnerExecutor executor = new WeaveRunnerExecutor(project, getLog());
      // Argument order is: --wtest, then the runner args, then -R with the test directory, then
      // the reporters, then the aggregators.
      final boolean sucess = executor.execute(buildClassPathEnvironment(), MojoUtils.concat(testMode(), dwITArgs, testsDirectories(), reports(), aggregators()), environmentVariables, systemProperties, argLine, logForkedProcessCommand, jvmDebug );
      if (!sucess) {
        throw new MojoFailureException("Tests Failed");
      }
    } catch (Exception e) {
      throw new MojoExecutionException("Error", e);
    }
  }

  /**
   * Joins entries with the platform path separator. For example, [a.jar, b.jar] gives
   * "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows. An empty list gives "".
   */
  public String buildClassPathEnvironment() {
    final StringBuffer buf = new StringBuffer();
    boolean first = true;
    for (String e : testClasspathElements()) {
      if (first) {
        first = false;
      } else {
        buf.append(File.pathSeparator);
      }
      buf.append(e);
    }
    return buf.toString();
  }

  public List<String> testClasspathElements() {
    try {
      return project.getTestClasspathElements();
    } catch (DependencyResolutionRequiredException e) {
      // Unreachable while the goal declares test-scope resolution.
      throw new IllegalStateException("Dependency resolution should be test-scoped.", e);
    }
  }

  private List<String> testMode() {
    return Collections.singletonList("--wtest");
  }

  private List<String> testsDirectories() throws IOException {
    return MojoUtils.compoundArg("-R", dwTestDirectory.getCanonicalPath());
  }

  /**
   * JUnit and JSON reports share the same output directory.
   */
  private List<String> reports() throws IOException {
    return Arrays.asList(
        "-r", "junit=" + reportsDirectory.getCanonicalPath(),
        "-r", "json=" + reportsDirectory.getCanonicalPath()
    );
  }

  private List<String> aggregators() throws IOException {
    // When htmlReport is false, no aggregator arguments are passed.
    return htmlReport ? Arrays.asList(
        "-a", "html=" + reportsDirectory.getCanonicalPath()
    ) : Collections.emptyList();
  }

}
