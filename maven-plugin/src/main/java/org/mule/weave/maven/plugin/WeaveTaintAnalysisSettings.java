package org.mule.weave.maven.plugin;

import java.util.Arrays;

import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

/**
 * The crypto taint analysis of the compile goal: whether it runs, the algorithms that are insecure and the modules
 * whose functions must not be called with them, each list written as comma separated names.
 */
public class WeaveTaintAnalysisSettings {

    private Boolean enabled;

    private String[] insecureAlgorithms;

    private NameIdentifier[] sensitiveModules;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = Boolean.parseBoolean(enabled);
    }

    public String getInsecureAlgorithms() {
        return insecureAlgorithms == null ? "" : String.join(",", insecureAlgorithms);
    }

    public void setInsecureAlgorithms(String insecureAlgorithms) {
        this.insecureAlgorithms = split(insecureAlgorithms);
    }

    public String[] getInsecureAlgorithmsAsList() {
        return insecureAlgorithms;
    }

    public String getSensitiveModules() {
        return sensitiveModules == null ? "" : String.join(",", Arrays.stream(sensitiveModules).map(NameIdentifier::name).toArray(String[]::new));
    }

    public void setSensitiveModules(String sensitiveModules) {
        this.sensitiveModules = Arrays.stream(split(sensitiveModules)).map(name -> new NameIdentifier(name, Option.empty())).toArray(NameIdentifier[]::new);
    }

    public NameIdentifier[] getSensitiveModulesAsList() {
        return sensitiveModules;
    }

    private static String[] split(String names) {
        return names == null ? new String[0] : Arrays.stream(names.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
