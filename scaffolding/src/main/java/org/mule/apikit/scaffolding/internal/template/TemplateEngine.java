package org.mule.apikit.scaffolding.internal.template;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.apikit.scaffolding.api.ScaffoldingConfig;
import org.mule.apikit.scaffolding.internal.mapper.ApiGraphResult;

public interface TemplateEngine {

    /**
     * Generates a Mule application
     *
     * @param apiGraphResult
     * @param config
     * @return the generated xmls, keyed by relative path
     */
    Map<String, InputStream> execute(ApiGraphResult apiGraphResult,
                                     ScaffoldingConfig config)
            throws IOException;

    /**
     * Returns generated properties content as strings, unlike execute, whose results are streams
     * keyed by relative path.
     */
    Map<String, String> generateProperties(ApiGraphResult apiGraphResult,
                                           ScaffoldingConfig config);

    /**
     * Returns the protocols the API names, each the key of a connector module the application needs.
     */
    List<String> getDependencies(ApiGraphResult apiGraphResult, ScaffoldingConfig config);

}
