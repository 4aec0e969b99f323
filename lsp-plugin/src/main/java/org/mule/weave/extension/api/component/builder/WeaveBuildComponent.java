package org.mule.weave.extension.api.component.builder;

import org.mule.weave.extension.api.component.WeaveComponent;

/**
 * Builds the project (commands dw.build and dw.buildWithTests).
 */
public interface WeaveBuildComponent extends WeaveComponent {

    void build();

    void buildWithTests();
}
