package org.mule.weave.extension.api.component.features;

import org.mule.dx.platform.api.component.ComponentFactory;

/**
 * Factory interface used to contribute a {@link FeatureDescriptorComponent} in the project.
 * <p>
 * When the language server is being started all the {@link ComponentFactory} are scanned and the result {@link WeaveComponent}s are
 * indexed and then provided to all the consumers.
 *
 * @see FeatureDescriptorComponent
 */
public interface FeatureDescriptorComponentFactory extends ComponentFactory<FeatureDescriptorComponent> {

    /**
     * Returns the type of the returned component. In this case is {@link FeatureDescriptorComponent}.
     *
     * @return The type of the generated component.
     */
    @Override
    default Class<? super FeatureDescriptorComponent> associatedType() {
        // The return type accepts supertypes, so an implementation may override this to register
        // under a type broader than FeatureDescriptorComponent.
        return FeatureDescriptorComponent.class;
    }
}
