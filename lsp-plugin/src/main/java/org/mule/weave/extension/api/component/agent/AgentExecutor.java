package org.mule.weave.extension.api.component.agent;

import org.mule.weave.v2.agent.api.message.Body;
import org.mule.weave.v2.agent.api.message.Result;

/**
 * Runs the agent's commands for a contribution, with the contribution's class path.
 */
public interface AgentExecutor {

    Result execute(String commandName, Body body);
}
