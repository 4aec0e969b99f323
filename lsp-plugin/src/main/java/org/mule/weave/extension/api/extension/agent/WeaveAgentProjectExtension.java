/*
 * Extension that gives the agent its class path contribution for accepted projects.
 */
package org.mule.weave.extension.api.extension.agent;

import org.mule.weave.extension.api.extension.WeaveProjectExtension;

public interface WeaveAgentProjectExtension extends WeaveProjectExtension {

    WeaveAgentContribution getContribution();
}
