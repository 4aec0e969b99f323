package org.mule.weave.extension.api.extension.agent;

/**
 * Class path entries that an extension adds to the agent when its commands run.
 */
public interface WeaveAgentContribution {

    WeaveAgentContributionID getId();

    String[] getClasspath();
}
