/*
 * Registers DefaultAgentExecutorManager as the AgentExecutorManager for every project, since
 * applies returns true unconditionally; each create returns a new manager that still needs its
 * context injected.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.agent.AgentExecutorManager;

@Singleton
public class DefaultAgentExecutorManagerFactory implements ComponentFactory<AgentExecutorManager> {

    @Override
    public Class<? super AgentExecutorManager> associatedType() {
        return AgentExecutorManager.class;
    }

    public boolean applies(Project project) {
        return true;
    }

    @Override
    public AgentExecutorManager create(Project project) {
        return new DefaultAgentExecutorManager();
    }
}
