/*
 * Unchecked exception that builds getMessage from a list of error messages. Subclasses supply the
 * list by overriding getErrorMessages, and from turns any throwable into this type, first removing
 * CompletionException wrappers.
 */
package org.mule.dx.contributions.exception;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

public class ComponentException extends RuntimeException {


    /**
     * Copies the message and cause of e instead of chaining e itself, so e's own stack trace is
     * not kept.
     */
    private ComponentException(Throwable e) {
        super(e.getMessage(), e.getCause());
    }

    protected ComponentException() {
    }

    /**
     * For example, from(new CompletionException(new IOException("x"))) unwraps once and returns an
     * exception whose getMessage is x, a newline, the Error list heading, then " - x".
     */
    public static ComponentException from(Throwable genericError) {
        if (genericError instanceof ComponentException) {
            return (ComponentException) genericError;
        } else if (genericError instanceof CompletionException) {
            return from(genericError.getCause());
        }
        return new ComponentException(genericError);
    }

    @Override
    public String getMessage() {
        String errorList = getErrorMessages().stream().map(error -> " - " + error).collect(Collectors.joining("\n"));
        // A null base message, as with the no-argument constructor, leaves out the leading line,
        // so only the heading and the list remain.
        return (super.getMessage() == null ? "" : super.getMessage() + "\n") + "Error list:\n" + errorList;
    }

    public List<String> getErrorMessages() {
        return Collections.singletonList(super.getMessage());
    }
}
