/*
 * Carries the scaffolding inputs as passed in. The sets and the template map are kept by reference
 * and handed out by the getters without copies, so a change made through one reference shows
 * through every other.
 */
package org.mule.apikit.scaffolding.internal.config;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.mule.apikit.scaffolding.api.ScaffoldingConfig;

public class ScaffoldingConfigImpl implements ScaffoldingConfig {
  private final String api;
  private final String basePath;
  private final Set<String> existingConfigurations;
  private final Set<String> existingResources;
  /**
   * Each stream can be read only once, so whoever reads a template first uses it up.
   */
  private final Map<String, InputStream> templates;

  public ScaffoldingConfigImpl(String api, String basePath, Set<String> existingConfigurations,
                               Set<String> existingResources, Map<String, InputStream> templates) {
    this.api = api;
    this.basePath = basePath;
    this.existingConfigurations = existingConfigurations;
    this.existingResources = existingResources;
    this.templates = templates;
  }

  @Override
  public String getApi() {
    return api;
  }

  @Override
  public String getBasePath() {
    return basePath;
  }

  @Override
  public Set<String> getExistingConfigurations() {
    return existingConfigurations;
  }

  @Override
  public Set<String> getExistingResources() {
    return existingResources;
  }

  @Override
  public Map<String, InputStream> getTemplates() {
    return templates;
  }
}
