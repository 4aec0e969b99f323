/*
 * Hands out, per contribution ID, the executor that runs agent commands for that contribution, as
 * a lifecycle-driven project component.
 */
package org.mule.weave.extension.api.component.agent;

import org.mule.weave.extension.api.component.WeaveComponent;
import org.mule.weave.extension.api.extension.agent.WeaveAgentContributionID;

public interface AgentExecutorManager extends WeaveComponent {

    AgentExecutor getExecutorOf(WeaveAgentContributionID id);
}
