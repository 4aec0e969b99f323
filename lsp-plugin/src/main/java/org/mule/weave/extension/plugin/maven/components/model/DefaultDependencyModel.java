/*
 * Value holder for one node of a dependency tree: id, child models, source system, version and
 * location. The Maven artifact model extends it.
 */
package org.mule.weave.extension.plugin.maven.components.model;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import org.mule.dx.platform.api.dependency.DependencyModel;

/**
 * A project or artifact and what it depends on.
 */
public class DefaultDependencyModel implements DependencyModel {

    private final String id;
    /**
     * getDependencies returns this exact list, so later changes to the caller's list show through.
     */
    private final List<DependencyModel> dependencies;
    /**
     * Names the dependency system; the Maven model utilities always pass "maven".
     */
    private final String systemId;
    private final String version;
    private final URI location;

    public DefaultDependencyModel(String id, List<DependencyModel> dependencies, String systemId, String version, URI location) {
        this.id = id;
        this.dependencies = dependencies;
        this.systemId = systemId;
        this.version = version;
        this.location = location;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Collection<DependencyModel> getDependencies() {
        return dependencies;
    }

    @Override
    public String getSystemID() {
        return systemId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public URI getLocation() {
        return location;
    }
}
