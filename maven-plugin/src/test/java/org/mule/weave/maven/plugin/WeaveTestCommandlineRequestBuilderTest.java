/*
 * Builds a Commandline from a mocked Maven project, a classpath, two runner arguments and a
 * WeaveTestMojoConfig. It then compares the command's string form with the exact text expected on
 * the current OS. The expected text contains the system properties, the debug agent, the base
 * directory, the arg line, the runner class and the arguments, in that order. Neither the
 * environment variables nor the classpath appear in it.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.cli.Commandline;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mule.weave.maven.plugin.helper.OSHelper;

public class WeaveTestCommandlineRequestBuilderTest {

  private MavenProject project;
  private String classpath;
  private String[] args;
  private Map<String, String> environmentVariables;
  private Map<String, String> systemProperties;
  private String argLine;
  private boolean logForkedProcessCommand;
  private boolean jvmDebug;


  @Before
  public void setup() {
    // Only getBasedir().getAbsolutePath() is stubbed. Its value "baseDir" shows up twice in the
    // expected command: as the cd target and as -Dbasedir=baseDir.
    project = Mockito.mock(MavenProject.class);
    File baseDir = Mockito.mock(File.class);
    Mockito.when(baseDir.getAbsolutePath()).thenReturn("baseDir");
    Mockito.when(project.getBasedir()).thenReturn(baseDir);
    classpath = "fake_classpath";
    args = new String[]{"arg1", "arg2"};
    environmentVariables = new HashMap<>();
    environmentVariables.put("env_var1", "env_var1_value");
    environmentVariables.put("env_var2", "env_var2_value");
    // The expected command lists sp2 before sp1, so the match depends on the order in which this
    // HashMap hands back its entries.
    systemProperties = new HashMap<>();
    systemProperties.put("sp1", "sp1_value");
    systemProperties.put("sp2", "sp2_value");
    argLine = "argLineValue";
    logForkedProcessCommand = true;
    // With debugging on, the expected command carries a jdwp agent that listens on port 5005 with
    // suspend=y.
    jvmDebug = true;
  }


  @Test
  public void buildCommandlineSuccessfully() {
    WeaveTestMojoConfig mojoConfig = new WeaveTestMojoConfig();
    mojoConfig.setRunnerEnvironmentVariables(environmentVariables);
    mojoConfig.setRunnerSystemProperties(systemProperties);
    mojoConfig.setRunnerArgLine(argLine);
    mojoConfig.setRunnerLogForkedProcessCommand(logForkedProcessCommand);
    mojoConfig.setRunnerJvmDebug(jvmDebug);
    final Commandline commandline = new WeaveTestCommandlineRequestBuilder(project, classpath, args, mojoConfig).build();
    final String commandLineString = commandline.toString();
    MatcherAssert.assertThat(commandLineString, Matchers.is(getExpectedCommandLine()));
  }


  private String getExpectedCommandLine() {
    // On Windows the whole java command is one quoted string passed to cmd.exe /X /C. Elsewhere
    // /bin/sh -c first changes into the base directory, and every argument is single-quoted.
    if (OSHelper.isWindowsOS()) {
      return "cmd.exe /X /C \"java -Dsp2=sp2_value -Dsp1=sp1_value -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5005 -Dbasedir=baseDir argLineValue org.mule.weave.v2.module.test.runner.TestRunner arg1 arg2\"";
    }
    return "/bin/sh -c cd 'baseDir' && 'java' '-Dsp2=sp2_value' '-Dsp1=sp1_value' '-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5005' '-Dbasedir=baseDir' 'argLineValue' 'org.mule.weave.v2.module.test.runner.TestRunner' 'arg1' 'arg2'";
  }
}
