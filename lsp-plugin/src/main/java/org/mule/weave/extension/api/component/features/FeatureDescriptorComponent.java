package org.mule.weave.extension.api.component.features;

import java.util.Arrays;
import java.util.List;

import org.mule.weave.extension.api.component.WeaveComponent;

/**
 * Component that describes the features supported by a component of the project.
 * Features are defined as a standard to be used internally in the language server internals
 */
public class FeatureDescriptorComponent implements WeaveComponent {

    private List<Feature> features;

    /**
     * Creates a new feature descriptor
     *
     * @param features list of the supported features
     */
    public FeatureDescriptorComponent(Feature... features) {
        // Arrays.asList gives a fixed-size view of the varargs array: add or remove throw. With no
        // arguments the list is empty.
        this.features = Arrays.asList(features);
    }

    /**
     * Returns the list of the supported features defined by the component
     *
     * @return the list of the supported features of the component
     */
    public List<Feature> supportedFeatures() {
        // Returns the stored list itself, not a copy.
        return features;
    }

}
