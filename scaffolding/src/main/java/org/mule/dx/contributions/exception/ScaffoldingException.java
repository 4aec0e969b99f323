/*
 * Exception for a failed scaffolding run that copies the error reasons at construction. Its two
 * constructors take the result types of the legacy scaffolder and the template scaffolder, which
 * expose their errors through differently named accessors.
 */
package org.mule.dx.contributions.exception;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.tools.apikit.model.ScaffoldingError;
import org.mule.tools.apikit.model.ScaffoldingResult;

public class ScaffoldingException extends ComponentException {

    private final List<String> errorMessages;

    public ScaffoldingException(ScaffoldingResult result) {
        super();
        errorMessages = result.getErrors().stream()
                .map(ScaffoldingError::getReason)
                .collect(Collectors.toList());
    }

    public ScaffoldingException(org.mule.apikit.scaffolding.api.ScaffoldingResult result) {
        super();
        errorMessages = result.errors().stream()
                .map(org.mule.apikit.scaffolding.api.ScaffoldingError::cause)
                .collect(Collectors.toList());
    }

    /**
     * Returns the list built in the constructor, and ComponentException.getMessage prints each
     * entry as one bulleted line.
     */
    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
