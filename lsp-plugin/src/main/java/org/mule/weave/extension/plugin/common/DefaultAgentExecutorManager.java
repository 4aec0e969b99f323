/*
 * Hands out agent executors for contribution ids by delegating to the project kind's
 * WeaveAgentService. injectContext has to run before getExecutorOf, because the service field
 * stays null until then.
 */
package org.mule.weave.extension.plugin.common;

import org.mule.weave.extension.api.component.agent.AgentExecutor;
import org.mule.weave.extension.api.component.agent.AgentExecutorManager;
import org.mule.weave.extension.api.extension.agent.WeaveAgentContributionID;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;

public class DefaultAgentExecutorManager implements AgentExecutorManager, ProjectKindContextAware {
    private WeaveAgentService weaveAgentService;

    @Override
    public AgentExecutor getExecutorOf(WeaveAgentContributionID id) {
        return weaveAgentService.getAgentExecutor(id);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // Only the project kind is used here; the context argument is ignored.
        weaveAgentService = projectKind.toolingService(WeaveAgentService.class);
    }
}
