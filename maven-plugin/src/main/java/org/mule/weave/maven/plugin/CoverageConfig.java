/*
 * Mutable bean holding whether test coverage is enabled and which output format to produce;
 * enabled defaults to false and format stays null until set.
 */
package org.mule.weave.maven.plugin;

public class CoverageConfig {

    /**
     * Enable execution of test coverage.
     */
    private boolean enabled;

    /**
     * Enabled output formats for test coverage.
     */
    private CoverageFormat format;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CoverageFormat getFormat() {
        return format;
    }

    public void setFormat(CoverageFormat format) {
        this.format = format;
    }

    /**
     * Constant names are lowercase, so case-sensitive valueOf lookups accept only html or sonar.
     */
    public enum CoverageFormat {
        html, sonar
    }
}
