package org.mule.weave.extension.api.component.metadata;

import org.mule.weave.extension.api.component.NatureBasedComponentFactory;

/**
 * Factory class used to contribute a {@link WeaveMetadataProviderComponent} in the project.
 * <p>
 * When the language server is being started all the {@link ComponentFactory} are scanned and the result {@link WeaveMetadataProviderComponent}s are
 * indexed and then provided to all the consumers.
 */
public abstract class BaseMetadataProviderComponentFactory extends NatureBasedComponentFactory<WeaveMetadataProviderComponent> {

    /**
     * There is no no-argument constructor, so every subclass must pass a nature up to
     * NatureBasedComponentFactory.
     */
    public BaseMetadataProviderComponentFactory(String nature) {
        super(nature);
    }

    /**
     * Returns the type of the returned component. In this case is {@link WeaveMetadataProviderComponent}.
     *
     * @return The type of the generated component.
     */
    @Override
    public Class<? super WeaveMetadataProviderComponent> associatedType() {
        // This is a public class method rather than an interface default, so subclasses can
        // override it as well.
        return WeaveMetadataProviderComponent.class;
    }
}
