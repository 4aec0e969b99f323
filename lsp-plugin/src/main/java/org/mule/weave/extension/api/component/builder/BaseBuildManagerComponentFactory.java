package org.mule.weave.extension.api.component.builder;

import org.mule.dx.platform.api.component.ComponentFactory;

/**
 * Factory interface used to contribute a {@link WeaveBuildComponent} in the project.
 * <p>
 * When the language server is being started all the {@link ComponentFactory} are scanned and the result {@link WeaveComponent}s are
 * indexed and then provided to all the consumers.
 */
public interface BaseBuildManagerComponentFactory extends ComponentFactory<WeaveBuildComponent> {
    /**
     * Returns the type of the returned component. In this case is {@link WeaveBuildComponent}.
     *
     * @return The type of the generated component.
     */
    default Class<? super WeaveBuildComponent> associatedType() {
        // The return type accepts supertypes, so an implementation may override this to register
        // under a type broader than WeaveBuildComponent.
        return WeaveBuildComponent.class;
    }
}
