package org.mule.weave.extension.api.llm.tools;

/**
 * A tool that an assistant calls by name (`dataweave/executeTool`).
 */
public interface LLMTool {

    String name();

    LLMToolDescription actionDescription();

    LLMToolResponse execute(LLMToolParams params);
}
