/*
 * Exposes project files to extensions by looking a URI up in the project kind's
 * ProjectFileSystemService and wrapping any match in the API VirtualFile adapter.
 */
package org.mule.weave.extension.plugin.services.filesystem;

import com.google.inject.Singleton;

import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.lsp.vfs.VirtualFileAdapter;

@Singleton
public class DefaultProjectVirtualFileSystemService implements ProjectVirtualFileSystemService, ProjectKindContextAware {

    private ProjectFileSystemService projectFileSystemService;

    @Override
    public VirtualFile getVirtualFile(final String uri) {
        final org.mule.weave.v2.editor.VirtualFile vf = this.projectFileSystemService.file(uri);
        // An unknown URI returns null rather than an adapter, so callers must check for null.
        if (vf == null) {
            return null;
        }
        return VirtualFileAdapter.apply(vf);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // Must run before getVirtualFile, which otherwise dereferences a null service.
        this.projectFileSystemService = projectKind.toolingService(ProjectFileSystemService.class);
    }
}
