/*
 * Runs Maven builds for one POM as background jobs, streaming their output to the client log.
 * build() and buildWithTests() both go through executeGoals, which submits a job to the
 * JobManagerService; the job runs the goals against the POM and logs the execution result. The
 * logger and job manager come from injectContext, so that call must happen before either build
 * method.
 */
package org.mule.weave.extension.plugin.maven.builder;

import java.io.File;
import java.util.Arrays;

import org.mule.dx.platform.api.maven.Maven;
import org.mule.dx.platform.api.maven.MavenExecutionResult;
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.utils.LoggerOutputStream;

public class MavenBuildComponent implements WeaveBuildComponent, ProjectKindContextAware {
  private final Maven mavenRunner;
  private final File pom;
  /**
   * Null until injectContext runs; executeGoals uses both this and jobManagerService without
   * checks.
   */
  private ClientLogger loggerService;
  private JobManagerService jobManagerService;

  public MavenBuildComponent(Maven mavenRunner, File pom) {
    this.mavenRunner = mavenRunner;
    this.pom = pom;
  }

  @Override
  public void build() {
    executeGoals("clean", "compile");
  }

  @Override
  public void buildWithTests() {
    executeGoals("clean", "test-compile");
  }

  private void executeGoals(String... goals) {
    // The comma-joined string only appears in the job description, e.g. "Running Maven
    // clean,compile on: /abs/path/pom.xml"; Maven itself receives the goals as a list.
    String tasks = String.join(",", goals);
    jobManagerService.execute(cancelable -> {
      // Maven runs inside LoggerOutputStream.interceptStdOut with the client logger, and the job's
      // return value is null because callers need only the side effects and the logged result.
      return LoggerOutputStream.interceptStdOut(loggerService, () -> {
        MavenExecutionResult executionResult = mavenRunner.executeWithPom(pom.toPath(), Arrays.asList(goals));
        loggerService.logInfo("Maven execution result: " + executionResult);
        return null;
      });
    }, "Building [" + pom.getParentFile().getName() + "]", "Running Maven " + tasks + " on: " + pom.getAbsolutePath());
  }


  @Override
  public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
    this.loggerService = context.loggerFactory().createLogger(MavenBuildComponent.class);
    this.jobManagerService = context.jobManagerService();
  }

}
