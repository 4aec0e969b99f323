package org.mule.weave.extension.api.component;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

/**
 * A factory that applies to the projects of one nature.
 */
public abstract class NatureBasedComponentFactory<T> implements ComponentFactory<T> {

    private final String nature;

    public NatureBasedComponentFactory(String nature) {
        this.nature = nature;
    }

    @Override
    public boolean applies(Project project) {
        return project.hasNature(nature);
    }
}
