/*
 * Generates Mule application XML files, property values and a protocol list by running DataWeave
 * scripts against an API graph. execute renders each configured template with bindings for the API
 * graph and a merged view of the project's existing configurations. For outputs whose path names
 * an existing configuration, it merges the project file with the generated content, then re-parses
 * every output to hoist prefixed namespace declarations onto the root and pretty-print it. The
 * properties, dependencies and merge scripts are compiled once per instance; templates are
 * compiled on every call.
 */
package org.mule.apikit.scaffolding.internal.template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;
import org.mule.apikit.scaffolding.api.ScaffoldingConfig;
import org.mule.apikit.scaffolding.internal.mapper.ApiGraphResult;
import org.mule.weave.v2.runtime.DataWeaveResult;
import org.mule.weave.v2.runtime.DataWeaveScript;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.runtime.ScriptingBindings;

public class DataWeaveTemplateEngine implements TemplateEngine {

    /**
     * Returned by unionConfigurations for a null or empty list, so the existingConfiguration
     * binding is still a parseable mule root when the project has no configurations.
     */
    private static final String EMPTY_MULE_APP = "<core:mule xmlns:core=\"http://www.mulesoft.org/schema/mule/core\"/>";
    /**
     * Names under which values are bound; compiled scripts declare them as inputs, so a renamed
     * constant changes what the scripts can reference.
     */
    private static final String API_ID = "api";
    private static final String SPEC_ID = "specification";
    private static final String EXISTING_CONFIGURATION_ID = "existingConfiguration";
    private static final String CONFIGURATIONS_CONTENT_ID = "configsContent";
    private static final String API_PATH = "apiPath";
    private static final String PROPERTY_FILES = "propertyFiles";

    private final DataWeaveScriptingEngine dataWeaveScriptingEngine = new DataWeaveScriptingEngine();

    /**
     * Compiled while the instance is constructed, from a classpath resource, with property files,
     * API path and API graph as its declared inputs.
     */
    private final DataWeaveScript propertiesScript =
            dataWeaveScriptingEngine.compile(getResource("scripts/properties.dwl"),
                                             new String[] { PROPERTY_FILES, API_PATH, API_ID });

    /**
     * Inline script that returns the graph's protocols as a Java list, or an empty list when the
     * API has none, so getDependencies does not yield null for that case.
     */
    private final DataWeaveScript dependenciesScript =
            dataWeaveScriptingEngine.compile("output application/java\n---\napi.protocols default []",
                                             new String[] { API_ID });

    private final DataWeaveScript mergeScript =
            dataWeaveScriptingEngine
                    .compile(getResource("scripts/mergeConfigs.dwl"),
                             new String[] { CONFIGURATIONS_CONTENT_ID });

    @Override
    public Map<String, InputStream> execute(ApiGraphResult apiGraphResult,
                                            ScaffoldingConfig scaffoldingConfig)
            throws IOException {
        // Order matters: templates are rendered first, then merged with project files, and
        // namespace fixup runs last so merged output is normalised too.
        Map<String, InputStream> results =
                computeDifferenceUsingTemplateFiles(apiGraphResult, scaffoldingConfig);
        Map<String, InputStream> mergedResults =
                addDifferenceToExistingFiles(apiGraphResult, scaffoldingConfig, results);
        return fixupNamespaces(mergedResults);
    }

    /**
     * Parsing consumes each stream, and a malformed document surfaces as a RuntimeException
     * wrapping the JDOMException. Every output is re-encoded as UTF-8.
     */
    private Map<String, InputStream> fixupNamespaces(Map<String, InputStream> mergedResults)
            throws IOException {
        Map<String, InputStream> result = new HashMap<>();
        for (Map.Entry<String, InputStream> entry : mergedResults.entrySet()) {
            String filename = entry.getKey();
            InputStream contents = entry.getValue();
            try {
                // external entities and DTDs are never resolved
                SAXBuilder builder = new SAXBuilder();
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = builder.build(contents);
                Element root = document.getRootElement();
                // Passing the root as both arguments gathers the prefixed namespaces of the whole
                // tree onto the root element.
                addNamespaces(root, root);
                // Forcing "\n" makes the generated text identical regardless of the platform's
                // line separator.
                Format format = Format.getPrettyFormat().setLineSeparator(LineSeparator.NL);
                String output = new XMLOutputter(format).outputString(document);
                result.put(filename,
                           new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)));
            } catch (JDOMException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Depth-first walk over from and all its descendants, declaring each element's own namespace
     * on to; only element namespaces are examined, not attribute ones. Default namespaces (empty
     * prefix) are skipped. Example: a core:mule root with an http:listener-config child gains an
     * xmlns:http declaration on the root.
     */
    private void addNamespaces(Element from, Element to) {
        Namespace ns = from.getNamespace();
        if (!ns.getPrefix().isEmpty()) {
            to.addNamespaceDeclaration(ns);
        }
        from.getChildren().forEach(elem -> addNamespaces(elem, to));
    }

    /**
     * Each template is read fully as UTF-8 text, compiled with every binding name as an input, and
     * its written content cast to an InputStream; results are keyed by the template's map key.
     */
    private Map<String, InputStream> computeDifferenceUsingTemplateFiles(ApiGraphResult apiGraphResult,
                                                                         ScaffoldingConfig config)
            throws IOException {
        Map<String, InputStream> results = new HashMap<>();
        // Built once and shared by all templates, so the existing configurations are read and
        // merged a single time per call.
        ScriptingBindings bindings = getBindings(config, apiGraphResult);

        for (Map.Entry<String, InputStream> template : config.getTemplates().entrySet()) {
            DataWeaveScript compiledScript =
                    dataWeaveScriptingEngine
                            .compile(IOUtils.toString(template.getValue(),
                                                      StandardCharsets.UTF_8),
                                     bindings.bindingNames());
            DataWeaveResult result = compiledScript.write(bindings);
            results.put(template.getKey(), (InputStream) result.getContent());
        }
        return results;
    }

    /**
     * Only outputs whose relative path is listed as an existing configuration are merged, with the
     * original file first and the generated content second; other outputs pass through unchanged.
     * Example: existing {"api.xml"} and results {"api.xml", "global.xml"} merges api.xml only.
     */
    private Map<String, InputStream> addDifferenceToExistingFiles(ApiGraphResult apiGraphResult,
                                                                  ScaffoldingConfig config,
                                                                  Map<String, InputStream> results) {
        Set<String> inputConfigs = config.getExistingConfigurations();
        Map<String, InputStream> mergedResults = new HashMap<>();
        for (Map.Entry<String, InputStream> entry : results.entrySet()) {
            String relativePath = entry.getKey();
            InputStream contents = entry.getValue();

            if (inputConfigs.contains(relativePath)) {
                InputStream originalContents = readProjectFile(config, relativePath);
                String mergedContents =
                        unionConfigurations(Arrays.asList(originalContents, contents),
                                            apiGraphResult);
                // The merge result is already a string, so the original file stream can be closed
                // here.
                IOUtils.closeQuietly(originalContents);
                contents = new ByteArrayInputStream(mergedContents.getBytes(StandardCharsets.UTF_8));
            }
            mergedResults.put(relativePath, contents);
        }
        return mergedResults;
    }

    /**
     * Resolves the path against the config's base path; the caller owns and must close the
     * returned stream. A missing file becomes a RuntimeException carrying its absolute path.
     */
    private InputStream readProjectFile(ScaffoldingConfig config, String relativePath) {
        String basePath = config.getBasePath();
        File file = Paths.get(basePath, relativePath).toFile();
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Configuration file does not exist "
                                               + file.getAbsolutePath(),
                                       e);
        }
    }

    @Override
    public Map<String, String> generateProperties(ApiGraphResult apiGraphResult,
                                                  ScaffoldingConfig config) {
        // Only existing resources ending in ".properties" are opened; each becomes an object with
        // public filename and contents fields, bound as a Java list.
        var existingPropertyFiles = config.getExistingResources().stream()
                .filter(v -> v.endsWith(".properties"))
                .map(relativePath -> new Object() {

                    public final String filename = relativePath;
                    public final InputStream contents = readProjectFile(config, relativePath);
                })
                .collect(Collectors.toList());
        ScriptingBindings bindings =
                new ScriptingBindings().addBinding(PROPERTY_FILES, existingPropertyFiles,
                                                   "application/java")
                        .addBinding(API_PATH, config.getApi(), "text/plain")
                        .addBinding(API_ID, apiGraphResult.getGraphApi(), "application/json");

        Map<String, String> properties = (Map<String, String>) propertiesScript.write(bindings).getContent();
        // Streams are closed only after write, because the script reads them while it runs.
        existingPropertyFiles.forEach(file -> IOUtils.closeQuietly(file.contents));
        return properties;
    }

    @Override
    public List<String> getDependencies(ApiGraphResult apiGraphResult, ScaffoldingConfig config) {
        ScriptingBindings bindings = new ScriptingBindings().addBinding(API_ID, apiGraphResult.getGraphApi(), "application/json");
        return (List<String>) dependenciesScript.write(bindings).getContent();
    }

    /**
     * Binds the streams as a Java list together with the API graph and the specification text, and
     * returns the merge script's output as a string.
     */
    private String unionConfigurations(List<InputStream> existingConfigs,
                                       ApiGraphResult apiGraphResult) {
        if (existingConfigs == null || existingConfigs.isEmpty()) {
            return EMPTY_MULE_APP;
        }
        ScriptingBindings bindings =
                new ScriptingBindings().addBinding(API_ID, apiGraphResult.getGraphApi(),
                                                   "application/json")
                        .addBinding(CONFIGURATIONS_CONTENT_ID, existingConfigs,
                                    "application/java")
                        .addBinding(SPEC_ID, apiGraphResult.getSpecification(),
                                    "text/plain");

        return mergeScript.write(bindings).getContentAsString();
    }

    private ScriptingBindings getBindings(ScaffoldingConfig config,
                                          ApiGraphResult apiGraphResult) {
        ScriptingBindings scriptingBindings = new ScriptingBindings();
        scriptingBindings.addBinding(API_ID, apiGraphResult.getGraphApi(),
                                     "application/json");

        // Every existing configuration is opened here and merged into one document bound as XML,
        // so templates see a single combined view rather than separate files.
        List<InputStream> muleXMLs =
                config.getExistingConfigurations().stream()
                        .map((relativePath) -> readProjectFile(config, relativePath))
                        .collect(Collectors.toList());
        scriptingBindings.addBinding(EXISTING_CONFIGURATION_ID,
                                     unionConfigurations(muleXMLs, apiGraphResult),
                                     "application/xml");
        // Safe to close now because unionConfigurations has already materialised the merged
        // content as a string.
        muleXMLs.forEach(IOUtils::closeQuietly);

        return scriptingBindings;
    }

    private static URL getResource(String name) {
        // Looks the name up through the class loader, which gives null when the resource is
        // absent.
        return DataWeaveTemplateEngine.class.getClassLoader().getResource(name);
    }
}
