package org.mule.apikit.scaffolding.internal.template;

import java.io.IOException;
import java.io.InputStream;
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

}
