/*
 * Turns a scaffolding config into Mule XMLs, properties and dependencies by mapping the config's
 * API into a graph and handing that graph to the template engine. Both public entry points run the
 * same internal pipeline under this class's own class loader and restore the caller's context
 * class loader afterwards. Both turn IO or template failures into an unsuccessful result carrying
 * one error instead of throwing. The full scaffold also resolves dependency names to coordinates
 * through the bundled application properties, while the test-suite variant keeps only the XMLs.
 */
package org.mule.apikit.scaffolding.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.apikit.scaffolding.api.Scaffolder;
import org.mule.apikit.scaffolding.api.ScaffoldingConfig;
import org.mule.apikit.scaffolding.api.ScaffoldingDependency;
import org.mule.apikit.scaffolding.api.ScaffoldingResult;
import org.mule.apikit.scaffolding.internal.error.TemplateEngineError;
import org.mule.apikit.scaffolding.internal.mapper.ApiGraphMapper;
import org.mule.apikit.scaffolding.internal.mapper.ApiGraphResult;
import org.mule.apikit.scaffolding.internal.property.ApplicationProperties;
import org.mule.apikit.scaffolding.internal.property.domain.ProtocolProperty;
import org.mule.apikit.scaffolding.internal.template.TemplateEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIKitScaffolder implements Scaffolder {
  /**
   * Both collaborators are injected once and are final, so one scaffolder can serve many calls.
   */
  private final ApiGraphMapper graphMapper;
  private final TemplateEngine templateEngine;

  private static final Logger LOGGER = LoggerFactory.getLogger(APIKitScaffolder.class);

  public APIKitScaffolder(ApiGraphMapper graphMapper, TemplateEngine templateEngine) {
    this.graphMapper = graphMapper;
    this.templateEngine = templateEngine;
  }

  @Override
  public ScaffoldingResult scaffold(final ScaffoldingConfig scaffoldingConfig) {
    // Saved so the finally block can put it back on every exit path, success or failure.
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    try {
      // Lookups made through the thread context class loader during mapping and templating then
      // resolve against the loader that loaded this class.
      Thread.currentThread().setContextClassLoader(APIKitScaffolder.class.getClassLoader());

      ScaffoldingInternalResult result = getScaffoldingResult(scaffoldingConfig);
      // A success carries the XMLs, the generated property text and the dependencies translated to
      // coordinates, with an empty error list as the API defines success.
      return new ScaffoldingResultImpl(true, result.getMuleXmls(), Collections.emptyList(), result.getProperties(),
                                       getDependencyGAVs(result.getDependencies()));
    } catch (IOException | TemplateEngineError e) {
      LOGGER.error(e.getMessage(), e);
      // No XMLs are returned on failure, and the single error keeps the exception's cause and
      // message, so the cause is null when the exception had none.
      return new ScaffoldingResultImpl(false, Collections.emptyMap(),
                                       Collections.singletonList(new ScaffoldingErrorImpl(e.getCause(), e.getMessage())));
    } finally {
      Thread.currentThread().setContextClassLoader(current);
    }
  }

  @Override
  public ScaffoldingResult scaffoldMunitTestSuite(final ScaffoldingConfig config) {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(APIKitScaffolder.class.getClassLoader());
      ScaffoldingInternalResult result = getScaffoldingResult(config);
      // Only the XMLs are kept, and the three-argument constructor fills properties and
      // dependencies with empty collections.
      return new ScaffoldingResultImpl(true, result.getMuleXmls(), Collections.emptyList());
    } catch (IOException | TemplateEngineError e) {
      LOGGER.error(e.getMessage(), e);
      // Unlike scaffold, this path reports a fixed message instead of the exception's own message.
      return new ScaffoldingResultImpl(false, Collections.emptyMap(),
                                       Collections.singletonList(new ScaffoldingErrorImpl(e.getCause(),
                                                                                          "An error occurred while scaffolding Munit Test Suite")));
    } finally {
      Thread.currentThread().setContextClassLoader(current);
    }
  }

  private ScaffoldingInternalResult getScaffoldingResult(ScaffoldingConfig scaffoldingConfig) throws IOException,
      TemplateEngineError {
    // The graph is built once and the same graph and config are passed to all three template
    // calls.
    final ApiGraphResult apiGraphResult = graphMapper.buildGraph(scaffoldingConfig.getApi());
    final Map<String, InputStream> muleXmls = templateEngine.execute(apiGraphResult, scaffoldingConfig);
    final Map<String, String> properties = templateEngine.generateProperties(apiGraphResult, scaffoldingConfig);
    final List<String> dependencies = templateEngine.getDependencies(apiGraphResult, scaffoldingConfig);

    return new ScaffoldingInternalResult(muleXmls, properties, dependencies);
  }

  private List<ScaffoldingDependency> getDependencyGAVs(List<String> dependencies) throws IOException {
    // Each dependency name is a key into the asyncapi protocol table read from application.yaml,
    // and that file is reread on every call.
    Map<String, ProtocolProperty> protocols = ApplicationProperties.getProperties().getAsyncapi().getProtocols();
    return dependencies.stream().map(dependency -> {
              ProtocolProperty property = protocols.get(dependency);
              // The matched protocol entry supplies both the coordinate string and the classifier.
              return new ScaffoldingDependencyImpl(property.toGav(), property.getClassifier());
            }
    ).collect(Collectors.toList());
  }
}
