/*
 * Configures WeaveTestMojo with a report folder, environment variables, system properties, an arg
 * line, command logging and JVM debugging. Each test replaces the process launch with a lambda
 * that receives the built Commandline and returns an exit code. This lets the tests check how the
 * exit code maps to the mojo's outcome, and what the command contains, without forking a JVM.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WeaveTestMojoTest extends WeaveMojoTest {

  private WeaveTestMojo mojo;

  @Override
  public String getArtifactId() {
    return "ARTIFACT_ID";
  }

  @Before
  public void setup() {
    mojo = new WeaveTestMojo();
    this.configureMojo(mojo);

    WeaveTestMojoConfig config = new WeaveTestMojoConfig();
    // Reports go to "data-weave-test-reports" under the output directory supplied by the base test
    // class.
    config.setOutput(Paths.get(outputDirectory.getAbsolutePath(), "data-weave-test-reports").toFile());
    Map<String, String> environmentVariables = new HashMap<>();
    environmentVariables.put("env_var1", "env_var1_value");
    environmentVariables.put("env_var2", "env_var2_value");
    config.setRunnerEnvironmentVariables(environmentVariables);
    Map<String, String> systemProperties = new HashMap<>();
    systemProperties.put("sp1", "sp1_value");
    systemProperties.put("sp2", "sp2_value");
    config.setRunnerSystemProperties(systemProperties);
    config.setRunnerArgLine("argLineValue");
    config.setRunnerLogForkedProcessCommand(true);
    config.setRunnerJvmDebug(true);
    mojo.config = config;
  }

  @Test(expected = MojoExecutionException.class)
  public void failureTestExecution() throws MojoExecutionException, MojoFailureException {
    // A non-zero exit code such as 1 must make execute() throw MojoExecutionException.
    mojo.setCommandLineRunner(cl -> 1);
    mojo.execute();
  }

  @Test
  public void successTestExecution() throws MojoExecutionException, MojoFailureException {
    // An exit code of 0 lets execute() finish normally, with no exception.
    mojo.setCommandLineRunner(cl -> 0);
    mojo.execute();
  }

  @Test
  public void generatedTestResourcesIncludedInClasspath() throws MojoExecutionException, MojoFailureException {
    mojo.setCommandLineRunner(cl -> {
      // The text is searched for among the command's environment entries, not its arguments.
      Assert.assertTrue(Arrays.toString(cl.getEnvironmentVariables()).contains("generated-test-resources"));
      return 0;
    });
    mojo.execute();
  }

  @Test
  public void sourceFolderTest() throws MojoExecutionException, MojoFailureException {
    // The source folder is pointed at src/main/resources under the temporary folder root.
    mojo.sourceFolder = Paths.get(temporaryFolder.getRoot().getAbsolutePath(), "src", "main", "resources").toFile();
    // With coverage enabled, the built command must contain "-coverage".
    mojo.config.setCoverageEnabled(true);
    mojo.setCommandLineRunner(cl -> {
      System.out.println("cl = " + cl);
      Assert.assertTrue(cl.toString().contains("-coverage"));
      // The check is built with File.separator, so the expected path text matches on any OS.
      Assert.assertTrue(cl.toString().contains("src" + File.separator + "main" + File.separator + "resources"));
      return 0;
    });
    mojo.execute();
  }
}
