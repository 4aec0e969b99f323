/*
 * Holds the template engine's three outputs on their way from the pipeline to the public result
 * constructors. The maps and the list are stored exactly as given, without copying.
 */
package org.mule.apikit.scaffolding.internal;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ScaffoldingInternalResult {
  private final Map<String, InputStream> muleXmls;
  private final Map<String, String> properties;
  private final List<String> dependencies;

  public ScaffoldingInternalResult(Map<String, InputStream> muleXmls, Map<String, String> properties,
                                   List<String> dependencies) {
    this.muleXmls = muleXmls;
    this.properties = properties;
    this.dependencies = dependencies;
  }

  public Map<String, InputStream> getMuleXmls() {
    return muleXmls;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public List<String> getDependencies() {
    return dependencies;
  }
}
