/*
 * Collects the LLM tools of every injected provider and runs one of them by name. Unknown names
 * and runtime failures become failed responses rather than exceptions.
 */
package org.mule.weave.extension.plugin.llm.tools;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolProvider;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;

/**
 * The tools of every provider, found and run by name.
 */
@Singleton
public class LLMToolManager {

    /**
     * Injection is optional: with no providers bound, this empty set stays and every lookup finds
     * no tool.
     */
    @Inject(optional = true)
    private Set<LLMToolProvider> providers = new HashSet<>();

    public Stream<LLMTool> getTools() {
        return providers.stream().flatMap(provider -> provider.getTools().stream());
    }

    public LLMToolResponse execute(Map<String, Object> toolArgs, String toolName) {
        // The first tool with a matching name is used. If several providers offer the same name,
        // which one comes first depends on the set's iteration order.
        Optional<LLMTool> tool = getTools().filter(t -> t.name().equals(toolName)).findFirst();
        if (tool.isEmpty()) {
            return new LLMToolResponseBuilder().withMessage("Unknown tool: `" + toolName + "`.").withSuccess(false).build();
        }
        try {
            // A null argument map becomes an empty map, so the tool always receives a params
            // object.
            return tool.get().execute(new LLMToolParams(toolArgs == null ? Map.of() : toolArgs));
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; other throwables propagate. The message embeds the
            // exception's toString, for example "The tool `x` failed:
            // java.lang.IllegalStateException: ...".
            return new LLMToolResponseBuilder().withMessage("The tool `" + toolName + "` failed: " + e).withSuccess(false).build();
        }
    }
}
