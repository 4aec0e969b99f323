/*
 * Value implementation of the public result that stores XML streams, raw property text, errors and
 * dependencies as given and serves them through the interface.
 */
package org.mule.apikit.scaffolding.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.apikit.scaffolding.api.ScaffoldingDependency;
import org.mule.apikit.scaffolding.api.ScaffoldingError;
import org.mule.apikit.scaffolding.api.ScaffoldingResult;

public class ScaffoldingResultImpl implements ScaffoldingResult {
  private final boolean success;
  private final Map<String, InputStream> xmls;
  private final Map<String, String> propertiesFiles;
  private final List<ScaffoldingError> errors;
  private final List<ScaffoldingDependency> dependencies;

  /**
   * Shorthand for results without properties or dependencies, supplying fresh empty collections so
   * those getters return empty rather than null.
   */
  public ScaffoldingResultImpl(boolean success, Map<String, InputStream> xmls, List<ScaffoldingError> errors) {
    this(success, xmls, errors, new HashMap<>(), new ArrayList<>());
  }

  public ScaffoldingResultImpl(boolean success, Map<String, InputStream> xmls, List<ScaffoldingError> errors,
                               Map<String, String> propertiesFiles, List<ScaffoldingDependency> dependencies) {
    this.success = success;
    this.xmls = xmls;
    this.errors = errors;
    this.propertiesFiles = propertiesFiles;
    this.dependencies = dependencies;
  }

  @Override
  public boolean success() {
    return success;
  }

  @Override
  public Map<String, InputStream> generatedMuleXmls() {
    // The same stored stream instances go to every caller, unlike the properties getter, which
    // builds new streams each time.
    return this.xmls;
  }

  @Override
  public Map<String, InputStream> generatedPropertiesFiles() {
    // New streams are built on every call from the stored strings encoded as UTF-8. For example, a
    // value "a=1" becomes a three-byte stream.
    Map<String, InputStream> result = new HashMap<>();
    this.propertiesFiles
        .forEach((key, value) -> result.put(key, new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8))));
    return result;
  }

  @Override
  public List<ScaffoldingError> errors() {
    return this.errors;
  }

  @Override
  public List<ScaffoldingDependency> dependencies() {
    return this.dependencies;
  }
}
