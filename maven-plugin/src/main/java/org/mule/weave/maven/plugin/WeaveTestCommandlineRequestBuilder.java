/*
 * Assembles, but does not run, the command line for a separate JVM that runs the test runner. It
 * takes the project, a ready class path string, the runner's arguments and the test config.
 * Argument order matters: every JVM option is placed before the runner's main class, and the
 * runner's own arguments come after it. Environment entries are added in this order: CLASSPATH
 * first, then the configured variables, then the lines of the variables file.
 */
package org.mule.weave.maven.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.cli.Commandline;

/**
 * The command line that forks the test runner: {@code java}, in the project's folder, with the configured system
 * properties, the debug agent when asked, {@code -Dbasedir}, the arg line, the runner's main class and its
 * arguments; the class path goes in the {@code CLASSPATH} variable, beside the configured environment.
 */
public class WeaveTestCommandlineRequestBuilder {

    /**
     * Main class given to `java`; whatever follows it on the command line goes to this class, not
     * to the JVM.
     */
    static final String TEST_RUNNER_CLASS = "org.mule.weave.v2.module.test.runner.TestRunner";

    private final MavenProject project;
    private final String classpath;
    private final String[] args;
    private final WeaveTestMojoConfig config;

    public WeaveTestCommandlineRequestBuilder(MavenProject project, String classpath, String[] args, WeaveTestMojoConfig config) {
        this.project = project;
        this.classpath = classpath;
        this.args = args;
        this.config = config;
    }

    public Commandline build() {
        final String basedir = project.getBasedir().getAbsolutePath();
        final Commandline commandline = new Commandline();
        commandline.setWorkingDirectory(basedir);
        commandline.setExecutable("java");
        if (config.getRunnerSystemProperties() != null) {
            for (Map.Entry<String, String> property : config.getRunnerSystemProperties().entrySet()) {
                // Each property becomes one argument, so an entry with key "env" and value "qa"
                // yields "-Denv=qa".
                commandline.createArg().setValue("-D" + property.getKey() + "=" + property.getValue());
            }
        }
        if (config.isRunnerJvmDebug()) {
            // With suspend=y the runner does not start the tests until a debugger attaches on port
            // 5005.
            commandline.createArg().setValue("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5005");
        }
        commandline.createArg().setValue("-Dbasedir=" + basedir);
        if (config.getRunnerArgLine() != null) {
            // Unlike `setValue`, `setLine` splits the arg line into separate arguments, so several
            // options can be given in one string.
            commandline.createArg().setLine(config.getRunnerArgLine());
        }
        // Must follow all JVM options; anything placed after this class name would be passed to
        // the runner rather than to the JVM.
        commandline.createArg().setValue(TEST_RUNNER_CLASS);
        commandline.addArguments(args);
        // The class path travels in the environment rather than as a -cp argument.
        commandline.addEnvironment("CLASSPATH", classpath);
        if (config.getRunnerEnvironmentVariables() != null) {
            config.getRunnerEnvironmentVariables().forEach(commandline::addEnvironment);
        }
        if (config.getRunnerEnvVarFile() != null) {
            try {
                // Each line is split at its first '=', so "A = b=c" gives key "A" and value "b=c".
                // Lines with no '=', or with '=' as the first character, are skipped.
                for (String line : Files.readAllLines(config.getRunnerEnvVarFile().toPath())) {
                    final int separator = line.indexOf('=');
                    if (separator > 0) {
                        commandline.addEnvironment(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                    }
                }
            } catch (IOException e) {
                // Rethrown unchecked because `build()` declares no checked exceptions.
                throw new UncheckedIOException("Unable to read " + config.getRunnerEnvVarFile(), e);
            }
        }
        return commandline;
    }
}
