/*
 * Carries one error message, unchanged, for the caller to read.
 */
package org.mule.dx.contributions.scaffolding.model;

public class ScaffoldError {
    private final String message;

    public ScaffoldError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
