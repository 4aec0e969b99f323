package org.mule.apikit.scaffolding.api;

/**
 * Generates an application's configuration files from an API and templates.
 */
public interface Scaffolder {

  ScaffoldingResult scaffold(ScaffoldingConfig config);

  ScaffoldingResult scaffoldMunitTestSuite(ScaffoldingConfig config);
}
