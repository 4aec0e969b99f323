/*
 * Turns structured tool parameters into a DataWeave doc comment written in AsciiDoc. The comment
 * holds a parameters table built from a list of name/type/description maps, then one example with
 * its description, source and JSON output. The tool needs no project, so it implements LLMTool
 * directly and returns the assembled text as its message.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;

public class CreateDocumentationTool implements LLMTool {

    public static final String DATAWEAVE_CREATE_DOCUMENTATION = "dataweave-create-documentation";
    @Override
    public String name() {
        return DATAWEAVE_CREATE_DOCUMENTATION;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Generating DataWeave documentation..."),Optional.of(
            new LLMToolConfirmation("Do you want to generate dataweave documentation?",
                "This tool will generate DataWeave documentation")));
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        // A missing parameters list becomes empty, and the table then gets a single row holding
        // only the leading pipe that the template writes.
        List<Object> parameters = params.getListParam("parameters").orElse(new ArrayList<>());
        // Each entry must be a map, since anything else fails the cast, and an absent key becomes
        // an empty cell. Rows are joined with a newline plus the row prefix because the template
        // already writes the first row's prefix. For example, entries a/String/x and b/Number/y
        // give "a | String | x\n* | b | Number | y".
        String paramsDocs = parameters.stream().map(p -> {
            Map<String, Object> param = (Map<String, Object>) p;
            String paramName = String.valueOf(param.getOrDefault("name", ""));
            String paramType = String.valueOf(param.getOrDefault("typeExpression", ""));
            String paramDescription = String.valueOf(param.getOrDefault("documentation", ""));
            return String.format("%s | %s | %s", paramName, paramType, paramDescription);
        }).collect(Collectors.joining("\n* | "));

        String documentation = params.stringParam("documentation");
        // The example object is required: when it is absent, Optional.get throws
        // NoSuchElementException. Missing code, output or documentation keys are rendered by
        // String.valueOf as the text null.
        Map<String, Object> example = params.getObjectParam("example").get();
        String exampleCode = String.valueOf(example.get("code"));
        String exampleOutput = String.valueOf(example.get("output"));
        String exampleDocumentation = String.valueOf(example.get("documentation"));
        // The doubled percent in %%header escapes String.format and leaves %header in the table
        // attributes. The five %s slots take, in order, the description, the parameter rows, the
        // example text, its source and its output.
        String weaveDoc = String.format(
                "/**\n" +
                        "* %s\n" +
                        "*\n" +
                        "* === Parameters\n" +
                        "*\n" +
                        "* [%%header, cols=\"1,1,3\"]\n" +
                        "* |===\n" +
                        "* | Name | Type | Description\n" +
                        "* | %s\n" +
                        "* |===\n" +
                        "*\n" +
                        "* === Example\n" +
                        "*\n" +
                        "* %s\n" +
                        "*\n" +
                        "* ==== Source\n" +
                        "*\n" +
                        "* [source,DataWeave,linenums]\n" +
                        "* ----\n" +
                        "* %s\n" +
                        "*\n" +
                        "* ----\n" +
                        "*\n" +
                        "* ==== Output\n" +
                        "*\n" +
                        "* [source,Json,linenums]\n" +
                        "* ----\n" +
                        "* %s\n" +
                        "* ----\n" +
                        "*\n" +
                        "*/\n",
                documentation, paramsDocs, exampleDocumentation, exampleCode, exampleOutput);
        // Success is reported whenever formatting completes, because no step in this method
        // produces a failure response.
        return new LLMToolResponseBuilder().withMessage(weaveDoc).withSuccess(true).build();
    }

}
