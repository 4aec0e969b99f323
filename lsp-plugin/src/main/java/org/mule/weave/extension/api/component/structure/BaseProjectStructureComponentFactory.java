package org.mule.weave.extension.api.component.structure;

import org.mule.dx.platform.api.component.ComponentFactory;

/**
 * Factory interface used to contribute a {@link WeaveProjectStructureComponent} in the project.
 * <p>
 * When the language server is being started all the {@link ComponentFactory} are scanned and the result {@link WeaveComponent}s are
 * indexed and then provided to all the consumers.
 */
public interface BaseProjectStructureComponentFactory extends ComponentFactory<WeaveProjectStructureComponent> {
    /**
     * Returns the type of the returned component. In this case is {@link WeaveProjectStructureComponent}.
     *
     * @return The type of the generated component.
     */
    @Override
    default Class<? super WeaveProjectStructureComponent> associatedType() {
        // The return type accepts supertypes, so an implementation may override this to register
        // under a type broader than WeaveProjectStructureComponent.
        return WeaveProjectStructureComponent.class;
    }
}
