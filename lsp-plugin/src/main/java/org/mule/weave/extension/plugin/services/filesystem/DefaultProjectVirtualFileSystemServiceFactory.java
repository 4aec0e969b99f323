/*
 * Creates a new DefaultProjectVirtualFileSystemService for each project, registered under the
 * ProjectVirtualFileSystemService interface rather than under the implementing class.
 */
package org.mule.weave.extension.plugin.services.filesystem;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;

@Singleton
public class DefaultProjectVirtualFileSystemServiceFactory implements ComponentFactory<ProjectVirtualFileSystemService> {

    @Override
    public Class<? super ProjectVirtualFileSystemService> associatedType() {
        // Project lookups by ProjectVirtualFileSystemService.class find the product of this
        // factory.
        return ProjectVirtualFileSystemService.class;
    }

    @Override
    public ProjectVirtualFileSystemService create(Project project) {
        return new DefaultProjectVirtualFileSystemService();
    }
}
