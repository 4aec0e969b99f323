package org.mule.apikit.scaffolding.api;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Contains the build result for a {@link ScaffoldingConfig} definition.
 * The result will be successful if the {@link #errors()} is empty.
 */
public interface ScaffoldingResult {
  /**
   * Verifies if result was successful or not.
   *
   * @return 'true' if successful and no error otherwise
   */
  boolean success();

  /**
   * Returns generated mule xmls.
   *
   * @return map where key is the name for xml and value is its content
   */
  Map<String, InputStream> generatedMuleXmls();

  /**
   * Returns generated properties files.
   *
   * @return map where key is the name for properties file and value its content inputstream
   */
  Map<String, InputStream> generatedPropertiesFiles();

  /**
   * Returns list of errors occurred during the build process of the {@link ScaffoldingConfig}.
   *
   * @return error list
   */
  List<ScaffoldingError> errors();

  /**
   * Returns list of dependencies for the generated artifact
   *
   * @return dependency list
   */
  List<ScaffoldingDependency> dependencies();
}
