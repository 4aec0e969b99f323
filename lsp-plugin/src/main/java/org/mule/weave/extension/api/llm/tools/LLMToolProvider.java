package org.mule.weave.extension.api.llm.tools;

import java.util.List;

/**
 * Contributes tools (a Guice set).
 */
public interface LLMToolProvider {

    List<LLMTool> getTools();
}
