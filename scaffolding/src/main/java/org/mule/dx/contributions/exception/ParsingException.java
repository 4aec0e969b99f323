/*
 * Exception for a failed API parse. It keeps the whole ParseResult and reports one message per
 * parse error, taken from each issue's cause. Because there is no base message, getMessage shows
 * only the error list.
 */
package org.mule.dx.contributions.exception;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.parser.service.result.ParseResult;
import org.mule.parser.service.result.ParsingIssue;

public class ParsingException extends ComponentException {

    private final ParseResult parseResult;

    public ParsingException(ParseResult parseResult) {
        super();
        this.parseResult = parseResult;
    }

    @Override
    public List<String> getErrorMessages() {
        return parseResult.getErrors().stream()
                .map(ParsingIssue::cause)
                .collect(Collectors.toList());
    }
}
