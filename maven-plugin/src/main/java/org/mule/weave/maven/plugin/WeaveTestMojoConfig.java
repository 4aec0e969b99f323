package org.mule.weave.maven.plugin;

import java.io.File;
import java.util.Map;

/**
 * The settings of the test goal (its {@code <config>}): where the reports go, how the runner process is forked,
 * the HTML report and the coverage.
 */
public class WeaveTestMojoConfig {

    /**
     * Folder of the reports; {@code ${project.build.directory}/data-weave-test-reports} when not set.
     */
    private File output;

    /**
     * Environment variables of the runner process.
     */
    private Map<String, String> runnerEnvironmentVariables;

    /**
     * System properties of the runner process.
     */
    private Map<String, String> runnerSystemProperties;

    /**
     * Arbitrary JVM options to set on the command line.
     */
    private String runnerArgLine;

    /**
     * Prints the forked process command line before it runs.
     */
    private boolean runnerLogForkedProcessCommand;

    /**
     * Launches the runner in debug mode (waits for a debugger on port 5005).
     */
    private boolean runnerJvmDebug;

    /**
     * A file of {@code KEY=VALUE} lines added to the runner's environment.
     */
    private File runnerEnvVarFile;

    /**
     * Defines if an HTML report should be generated.
     */
    private Boolean htmlReport = true;

    private final CoverageConfig coverage = new CoverageConfig();

    public File getOutput() {
        return output;
    }

    public void setOutput(File output) {
        this.output = output;
    }

    public Map<String, String> getRunnerEnvironmentVariables() {
        return runnerEnvironmentVariables;
    }

    public void setRunnerEnvironmentVariables(Map<String, String> runnerEnvironmentVariables) {
        this.runnerEnvironmentVariables = runnerEnvironmentVariables;
    }

    public Map<String, String> getRunnerSystemProperties() {
        return runnerSystemProperties;
    }

    public void setRunnerSystemProperties(Map<String, String> runnerSystemProperties) {
        this.runnerSystemProperties = runnerSystemProperties;
    }

    public String getRunnerArgLine() {
        return runnerArgLine;
    }

    public void setRunnerArgLine(String runnerArgLine) {
        this.runnerArgLine = runnerArgLine;
    }

    public boolean isRunnerLogForkedProcessCommand() {
        return runnerLogForkedProcessCommand;
    }

    public void setRunnerLogForkedProcessCommand(boolean runnerLogForkedProcessCommand) {
        this.runnerLogForkedProcessCommand = runnerLogForkedProcessCommand;
    }

    public boolean isRunnerJvmDebug() {
        return runnerJvmDebug;
    }

    public void setRunnerJvmDebug(boolean runnerJvmDebug) {
        this.runnerJvmDebug = runnerJvmDebug;
    }

    public File getRunnerEnvVarFile() {
        return runnerEnvVarFile;
    }

    public void setRunnerEnvVarFile(File runnerEnvVarFile) {
        this.runnerEnvVarFile = runnerEnvVarFile;
    }

    public Boolean getHtmlReport() {
        return htmlReport;
    }

    public void setHtmlReport(Boolean htmlReport) {
        this.htmlReport = htmlReport;
    }

    public CoverageConfig getCoverage() {
        return coverage;
    }

    public void setCoverageEnabled(boolean enabled) {
        coverage.setEnabled(enabled);
    }

    public void setCoverageFormat(CoverageConfig.CoverageFormat format) {
        coverage.setFormat(format);
    }

    @Override
    public String toString() {
        return "WeaveTestMojoConfig{output=" + output + ", runnerEnvironmentVariables=" + runnerEnvironmentVariables
            + ", runnerSystemProperties=" + runnerSystemProperties + ", runnerArgLine=" + runnerArgLine
            + ", runnerLogForkedProcessCommand=" + runnerLogForkedProcessCommand + ", runnerJvmDebug=" + runnerJvmDebug
            + ", runnerEnvVarFile=" + runnerEnvVarFile + ", htmlReport=" + htmlReport
            + ", coverageEnabled=" + coverage.isEnabled() + ", coverageFormat=" + coverage.getFormat() + "}";
    }
}
