/*
 * Static factories that build a ScaffoldResponse carrying either error messages or the URIs of
 * written Mule configs.
 */
package org.mule.dx.contributions.scaffolding.handler;

import java.util.List;

import org.mule.dx.contributions.exception.ComponentException;
import org.mule.dx.contributions.scaffolding.model.ScaffoldError;
import org.mule.dx.contributions.scaffolding.model.ScaffoldResponse;

public class ResponseHandler {

    private ResponseHandler() {}

    public static ScaffoldResponse createErrorResponse(Throwable genericError) {
        ScaffoldResponse.ScaffoldResponseBuilder responseBuilder = new ScaffoldResponse.ScaffoldResponseBuilder();
        // Each message from the ComponentException becomes one ScaffoldError, kept in order, while
        // the URI list stays empty.
        ComponentException.from(genericError).getErrorMessages().stream()
                .map(ScaffoldError::new)
                .forEach(responseBuilder::withError);

        return responseBuilder.build();
    }

    public static ScaffoldResponse createSuccessResponse(List<String> muleConfigUris) {
        // The given list itself becomes the response's URI list, paired with an empty error list.
        return new ScaffoldResponse.ScaffoldResponseBuilder()
                .withMuleConfigUris(muleConfigUris)
                .build();
    }
}
