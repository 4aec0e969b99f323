/*
 * Outcome of a scaffolding run: success flag, generated Mule XML and properties streams, and
 * errors.
 */
package org.mule.apikit.scaffolding.api;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ScaffoldingResult {

    boolean success();

    Map<String, InputStream> generatedMuleXmls();

    Map<String, InputStream> generatedPropertiesFiles();

    List<ScaffoldingError> errors();

}
