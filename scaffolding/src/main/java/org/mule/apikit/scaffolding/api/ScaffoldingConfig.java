package org.mule.apikit.scaffolding.api;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * What to scaffold: the API, the project folder, its existing configuration and resource files (relative paths) and
 * the templates, keyed by the path of the file each writes.
 */
public interface ScaffoldingConfig {

  String getApi();

  String getBasePath();

  Set<String> getExistingConfigurations();

  Set<String> getExistingResources();

  Map<String, InputStream> getTemplates();
}
