/*
 * Handles scaffold requests: it checks the API URI, takes a classifier from it and sends the work
 * to one of two asynchronous pipelines. The classifiers raml and oas go through the parser and the
 * legacy main-app scaffolder. Every other supported classifier goes through the template
 * scaffolder with GraphQL mapping and DataWeave templates. Both pipelines write generated files
 * into the project through the shared ProjectHandler, add the classifier's dependencies, and turn
 * any exception into an error response instead of a failed future.
 */
package org.mule.dx.contributions.scaffolding;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.mule.dx.contributions.scaffolding.handler.ResponseHandler.createErrorResponse;
import static org.mule.dx.contributions.scaffolding.handler.ResponseHandler.createSuccessResponse;
import static org.mule.dx.contributions.utils.ResourceLoaderFactory.getResourceLoader;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.mule.apikit.model.api.ApiReference;
import org.mule.apikit.scaffolding.api.Scaffolder;
import org.mule.apikit.scaffolding.internal.APIKitScaffolder;
import org.mule.apikit.scaffolding.internal.config.ScaffoldingConfigImpl;
import org.mule.apikit.scaffolding.internal.mapper.GraphQLApiGraphMapper;
import org.mule.apikit.scaffolding.internal.template.DataWeaveTemplateEngine;
import org.mule.dx.contributions.exception.ParsingException;
import org.mule.dx.contributions.exception.ScaffoldingException;
import org.mule.dx.contributions.jsonrpc.ScaffoldingService;
import org.mule.dx.contributions.scaffolding.handler.ProjectHandler;
import org.mule.dx.contributions.scaffolding.model.ScaffoldRequest;
import org.mule.dx.contributions.scaffolding.model.ScaffoldResponse;
import org.mule.dx.platform.api.WorkspaceManager;
import org.mule.dx.platform.api.graphql.GraphQlClient;
import org.mule.parser.service.ParserService;
import org.mule.parser.service.result.ParseResult;
import org.mule.tools.apikit.MainAppScaffolder;
import org.mule.tools.apikit.model.RuntimeEdition;
import org.mule.tools.apikit.model.ScaffolderContext;
import org.mule.tools.apikit.model.ScaffolderContextBuilder;
import org.mule.tools.apikit.model.ScaffoldingConfiguration;
import org.mule.tools.apikit.model.ScaffoldingResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaffoldingServiceImpl implements ScaffoldingService {

    private static final Logger logger = LoggerFactory.getLogger(ScaffoldingServiceImpl.class);
    @Inject
    private WorkspaceManager workspaceManager;
    /**
     * Built on first use, not in a field initializer, because Guice fills the injected fields only
     * after construction, so they are still null while initializers run.
     */
    private ProjectHandler projectHandler;
    @Inject
    private GraphQlClient graphQlClient;

    // Classifiers that need the legacy scaffolder
    private Set<String> legacyScaffolder = ImmutableSet.of("raml", "oas");

    @Override
    public CompletableFuture<ScaffoldResponse> scaffold(ScaffoldRequest scaffoldRequest) {
        String apiUri = scaffoldRequest.getApiUri();
        logger.info("Got scaffolding request for {}", apiUri);
        // A blank URI (null, empty or only whitespace) gets an already completed error future
        // before any ProjectHandler or project work happens.
        if (StringUtils.isBlank(apiUri)) {
            return completedFuture(createErrorResponse(new Exception("API location cannot be null")));
        }

        if (projectHandler == null) {
            projectHandler = new ProjectHandler(workspaceManager, graphQlClient);
        }

        // ResourceLoaderFactory picks the resource loader from the URI, and both pipelines read
        // the API from the resulting reference.
        ApiReference apiReference = ApiReference.create(apiUri, getResourceLoader(apiUri));
        String projectId = scaffoldRequest.getProjectId();
        String classifier = getClassifier(scaffoldRequest.getApiUri());
        // Any URI that does not have exactly eight colon-separated segments, or whose classifier
        // has no module dependencies to add, ends here.
        if (classifier == null || !projectHandler.supportsClassifier(classifier)) {
            return completedFuture(createErrorResponse(new Exception("Unsupported API URI. Unable to recognize API classifier.")));
        }

        // Any supported classifier outside the legacy set takes the template path, and that path
        // is fixed to the GraphQL mapper and the GraphQL templates.
        return requestNeedsLegacyScaffolder(classifier)
                ? scaffoldWithLegacyScaffolder(apiReference, projectId, classifier)
                : scaffoldWithTemplateScaffolder(apiReference, projectId, classifier);
    }

    private boolean requestNeedsLegacyScaffolder(String classifier) {
        return legacyScaffolder.contains(classifier);
    }

    /**
     * Splits on colons and returns the sixth segment only when there are exactly eight:
     * a:b:c:d:e:raml:g:h gives raml. String.split drops trailing empty segments, so
     * a:b:c:d:e:raml:g: gives seven parts and null.
     */
    private static String getClassifier(String apiUri) {
        String[] uriSegments = apiUri.split(":");
        return uriSegments.length == 8 ? uriSegments[5] : null;
    }

    private CompletableFuture<ScaffoldResponse> scaffoldWithLegacyScaffolder(ApiReference apiReference, String projectId, String classifier) {
        // No executor is given, so this runs on the common fork-join pool, and exceptions thrown
        // inside reach exceptionally wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
                    logger.info("Scaffolding for {} started (using legacy scaffolder)", projectId);
                    ParserService parserService = new ParserService();
                    ParseResult parseResult = parserService.parse(apiReference);
                    // A failed parse stops here with every parse error in the exception, before
                    // any project file is read or written.
                    if (!parseResult.success()) {
                        throw new ParsingException(parseResult);
                    }

                    ScaffolderContext context = ScaffolderContextBuilder.builder()
                            .withRuntimeEdition(RuntimeEdition.EE)
                            .build();
                    MainAppScaffolder mainAppScaffolder = new MainAppScaffolder(context);
                    // The project's existing Mule config files are passed in together with the
                    // parsed API.
                    ScaffoldingConfiguration scaffoldingConfiguration = new ScaffoldingConfiguration.Builder()
                            .withApi(parseResult.get())
                            .withMuleConfigurations(projectHandler.getMuleConfigFiles(projectId))
                            .build();
                    ScaffoldingResult scaffoldingResult = mainAppScaffolder.run(scaffoldingConfiguration);
                    if (!scaffoldingResult.isSuccess()) {
                        throw new ScaffoldingException(scaffoldingResult);
                    }

                    List<String> muleConfigUris;
                    // A Supplier cannot throw the checked IOException, so it is rethrown unchecked
                    // and ends up in exceptionally like the other failures.
                    try {
                        muleConfigUris = projectHandler.persistScaffoldingConfigs(projectId, scaffoldingResult.getGeneratedConfigs());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    // Dependencies are added only after the configs are persisted, so any earlier
                    // exception skips this step.
                    projectHandler.addRequiredDependencies(projectId, classifier);
                    logger.info("Scaffolding for {} finished successfully", projectId);
                    return createSuccessResponse(muleConfigUris);
                }
        ).exceptionally(e -> {
            // Turns every failure into an ordinary ScaffoldResponse, so the returned future
            // completes normally and callers see errors only inside the response.
            logger.info("Scaffolding for {} failed", projectId, e);
            return createErrorResponse(e);
        });
    }

    private CompletableFuture<ScaffoldResponse> scaffoldWithTemplateScaffolder(ApiReference apiReference, String projectId, String classifier) {
        return CompletableFuture.supplyAsync(() -> {
                    logger.info("Scaffolding for {} started (using template scaffolder)", projectId);
                    // A new scaffolder is made for each request, pairing the GraphQL graph mapper
                    // with the DataWeave template engine.
                    Scaffolder scaffolder = new APIKitScaffolder(new GraphQLApiGraphMapper(), new DataWeaveTemplateEngine());
                    // The config takes the API location, the project base path as a string, the
                    // existing Mule config and resource paths, and a map from target project path
                    // to template stream. Map.of rejects null values, so a template missing from
                    // the classpath throws NullPointerException, and the request ends as an error
                    // response.
                    org.mule.apikit.scaffolding.api.ScaffoldingResult result = scaffolder.scaffold(
                            new ScaffoldingConfigImpl(
                                    apiReference.getLocation(),
                                    projectHandler.getProjectBasePath(projectId).toString(),
                                    projectHandler.getMuleConfigFilepaths(projectId),
                                    projectHandler.getMuleResourceFilepaths(projectId),
                                    Map.of(
                                            "src/main/mule/flows.xml",
                                            getResourceAsStream("scripts/graphql/flows.dwl"),
                                            "src/main/mule/global-configs.xml",
                                            getResourceAsStream("scripts/graphql/global-configs.dwl")
                                    )
                            )
                    );
                    if (!result.success()) {
                        throw new ScaffoldingException(result);
                    }

                    // A second run builds the MUnit suite from its own template, with the project
                    // paths read again and new template streams.
                    org.mule.apikit.scaffolding.api.ScaffoldingResult munitTestSuiteResult = scaffolder.scaffoldMunitTestSuite(
                            new ScaffoldingConfigImpl(
                                    apiReference.getLocation(),
                                    projectHandler.getProjectBasePath(projectId).toString(),
                                    projectHandler.getMuleConfigFilepaths(projectId),
                                    projectHandler.getMuleResourceFilepaths(projectId),
                                    Map.of(
                                            "src/test/munit/apikit-test.xml",
                                            getResourceAsStream("scripts/graphql/apikit-test.dwl")
                                    )
                            )
                    );
                    // A failed test-suite run is only logged, so the main result still holds and
                    // the request can still succeed.
                    if (!munitTestSuiteResult.success()) {
                        logger.info("MUnit tests scaffolding for {} failed", projectId);
                    }

                    List<String> muleConfigFilenames;
                    try {
                        // Only the names returned by this first write, the main Mule XML files, go
                        // into the response, and the return values of the later writes are
                        // dropped. Every write targets the project root.
                        muleConfigFilenames = projectHandler.writeFilesToProject(projectId,"/", result.generatedMuleXmls());
                        projectHandler.writeFilesToProject(projectId,"/", result.generatedPropertiesFiles());
                        // Test files are written only when the suite run succeeded, which matches
                        // the log-only handling above.
                        if (munitTestSuiteResult.success()) {
                            projectHandler.writeFilesToProject(projectId,"/", munitTestSuiteResult.generatedMuleXmls());
                            projectHandler.writeFilesToProject(projectId,"/", munitTestSuiteResult.generatedPropertiesFiles());
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    // Runs after every write has finished, so an IOException above skips it.
                    projectHandler.addRequiredDependencies(projectId, classifier);
                    logger.info("Scaffolding for {} finished successfully", projectId);
                    return createSuccessResponse(muleConfigFilenames);
                }
        ).exceptionally(e -> {
            logger.info("Scaffolding for {} failed", projectId, e);
            return createErrorResponse(e);
        });
    }

    /**
     * Looks up templates through the class loader that loaded APIKitScaffolder, not this class's
     * loader, and returns null when the resource is not there.
     */
    private static InputStream getResourceAsStream(String resourceName) {
        return APIKitScaffolder.class.getClassLoader().getResourceAsStream(resourceName);
    }
}
