package org.mule.weave.extension.api.component.dependency;

import org.mule.dx.platform.api.component.ComponentFactory;

/**
 * Factory interface used to contribute a {@link WeaveDependencyComponent} in the project.
 * <p>
 * When the language server is being started all the {@link ComponentFactory} are scanned and the result {@link WeaveComponent}s are
 * indexed and then provided to all the consumers.
 */
public interface BaseDependencyComponentFactory extends ComponentFactory<WeaveDependencyComponent> {
    /**
     * Returns the type of the returned component. In this case is {@link WeaveDependencyComponent}.
     *
     * @return The type of the generated component.
     */
    default Class<? super WeaveDependencyComponent> associatedType() {
        // The return type accepts supertypes, so an implementation may override this to register
        // under a type broader than WeaveDependencyComponent.
        return WeaveDependencyComponent.class;
    }
}
