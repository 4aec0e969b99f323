/*
 * Finds the WeaveServices a project offers. It keeps each injected component factory whose
 * associated type is a WeaveService and that applies to the project, then asks the project for the
 * component stored under that type.
 */
package org.mule.weave.extension.plugin.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveService;

/**
 * The project's component of each factory whose type is a service and that applies to the project.
 */
@Singleton
public class DefaultWeaveServiceManager implements WeaveServiceManager {

    /**
     * Guice injects the whole set of bound component factories, and every project shares it.
     */
    @Inject
    private Set<ComponentFactory<?>> factories;

    @Override
    public List<WeaveService> servicesFor(Project project) {
        // A factory that applies but whose component the project doesn't hold adds nothing,
        // because getComponent's empty result streams to no element.
        return factories.stream()
                .filter(factory -> WeaveService.class.isAssignableFrom(factory.associatedType()) && factory.applies(project))
                .map(factory -> project.getComponent(factory.associatedType()))
                .flatMap(component -> component.stream())
                .map(WeaveService.class::cast)
                .collect(Collectors.toList());
    }
}
