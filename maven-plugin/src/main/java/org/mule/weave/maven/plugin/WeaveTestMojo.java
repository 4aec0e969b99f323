package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.Commandline;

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
public class WeaveTestMojo extends AbstractWeaveMojo {

  /**
   * Reports, coverage and how the runner process is forked.
   */
  @Parameter
  WeaveTestMojoConfig config = new WeaveTestMojoConfig();

  /**
   * The plug-in's own artifacts: the runner's classes for the forked class path.
   */
  @Parameter(defaultValue = "${plugin.artifacts}", readonly = true)
  List<Artifact> pluginArtifacts = Collections.emptyList();

  private CommandLineRunner commandLineRunner = new DefaultCommandLineRunner();

  public void setCommandLineRunner(CommandLineRunner commandLineRunner) {
    this.commandLineRunner = commandLineRunner;
  }

  public void execute() throws MojoExecutionException, MojoFailureException {
    // Only the presence of skipTests matters. -DskipTests=false also skips.
    final boolean skipTests = System.getProperty(Constants.SKIP_TESTS) != null;
    if (skipTests) {
      getLog().warn("Skipping Weave Tests.");
      return;
    }
    try {
      // Argument order is: -R with the test directories, -S with the source folder, then the reporters, then
      // the aggregators, then the coverage.
      final List<String> args = new ArrayList<>(testsDirectories());
      args.addAll(Arrays.asList("-S", sourceFolder.getCanonicalPath()));
      args.addAll(reports());
      args.addAll(aggregators());
      args.addAll(coverage());
      final Commandline commandline = new WeaveTestCommandlineRequestBuilder(project, buildClassPathEnvironment(), args.toArray(new String[0]), config).build();
      if (config.isRunnerLogForkedProcessCommand()) {
        getLog().info(commandline.toString());
      }
      if (commandLineRunner.executeCommandLine(commandline) != 0) {
        throw new MojoExecutionException("Tests Failed");
      }
    } catch (IOException | CommandLineException e) {
      throw new MojoExecutionException("Error", e);
    }
  }

  /**
   * Joins entries with the platform path separator. For example, [a.jar, b.jar] gives
   * "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows. The generated test resources come first, then the
   * test class path, then the plug-in's artifacts.
   */
  public String buildClassPathEnvironment() throws MojoExecutionException {
    final List<String> elements = new ArrayList<>();
    elements.add(new File(project.getBuild().getDirectory(), "generated-test-resources").getAbsolutePath());
    elements.addAll(testClasspathElements());
    for (Artifact artifact : pluginArtifacts) {
      elements.add(artifact.getFile().getAbsolutePath());
    }
    final StringBuffer buf = new StringBuffer();
    boolean first = true;
    for (String e : elements) {
      if (first) {
        first = false;
      } else {
        buf.append(File.pathSeparator);
      }
      buf.append(e);
    }
    return buf.toString();
  }

  /**
   * src/test/dwtest always (a missing folder holds no tests), dwit and dwmit when they exist.
   */
  private List<String> testsDirectories() throws IOException {
    final List<String> args = new ArrayList<>();
    for (String name : Arrays.asList("dwtest", "dwit", "dwmit")) {
      final File folder = new File(project.getBasedir(), "src/test/" + name);
      if (name.equals("dwtest") || folder.exists()) {
        args.add("-R");
        args.add(folder.getCanonicalPath());
      }
    }
    return args;
  }

  private File reportsDirectory() {
    return config.getOutput() != null ? config.getOutput() : new File(project.getBuild().getDirectory(), "data-weave-test-reports");
  }

  /**
   * JUnit and JSON reports share the same output directory.
   */
  private List<String> reports() throws IOException {
    final File reportsDirectory = reportsDirectory();
    return Arrays.asList(
        "-r", "junit=" + reportsDirectory.getCanonicalPath(),
        "-r", "json=" + reportsDirectory.getCanonicalPath()
    );
  }

  private List<String> aggregators() throws IOException {
    // When htmlReport is false, no aggregator arguments are passed.
    return config.getHtmlReport() ? Arrays.asList(
        "-a", "html=" + reportsDirectory().getCanonicalPath()
    ) : Collections.emptyList();
  }

  /**
   * The coverage of the source modules, in the configured format (HTML when none), under the reports' coverage folder.
   */
  private List<String> coverage() throws IOException {
    final CoverageConfig coverage = config.getCoverage();
    if (!coverage.isEnabled()) {
      return Collections.emptyList();
    }
    final CoverageConfig.CoverageFormat format = coverage.getFormat() != null ? coverage.getFormat() : CoverageConfig.CoverageFormat.html;
    return Arrays.asList("-coverage", format + "=" + new File(reportsDirectory(), "coverage").getCanonicalPath());
  }

}
