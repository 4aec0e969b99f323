/*
 * Builds a WeaveLanguageServer from injected workspace, project-kind, job and protocol services,
 * plus the id, command support and file scheme set through its fluent setters. The setters mutate
 * this builder and return it, so settings persist across later build() calls on the same instance.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Inject;
import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.lsp.WeaveLanguageServer;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

public class DefaultWeaveLanguageServerBuilder implements WeaveLanguageServerBuilder {

    @Inject
    private WorkspaceServiceManager workspaceServiceManager;
    @Inject
    private ProjectKindFactory projectKindFactory;
    @Inject
    private JobManagerServiceProvider jobManagerServiceProvider;
    @Inject
    private DataWeaveProtocolService dataWeaveProtocolService;

    /**
     * Defaults match what DataWeaveLSPComponent passes, so a build() with no setters gives the
     * same configuration.
     */
    private String id = "weave";
    private boolean commands = true;
    private String fileScheme = "file";

    @Override
    public WeaveLanguageServerBuilder withId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public WeaveLanguageServerBuilder supportsCommands(Boolean commands) {
        // Unboxes into a primitive, so passing null throws NullPointerException.
        this.commands = commands;
        return this;
    }

    /**
     * The server offers no code lenses yet, so this changes nothing.
     */
    @Override
    public WeaveLanguageServerBuilder supportsCodeLenses(Boolean codeLenses) {
        return this;
    }

    /**
     * The server offers no code actions yet, so this changes nothing.
     */
    @Override
    public WeaveLanguageServerBuilder supportsCodeActions(Boolean codeActions) {
        return this;
    }

    @Override
    public WeaveLanguageServerBuilder fileScheme(String fileScheme) {
        this.fileScheme = fileScheme;
        return this;
    }

    /**
     * Creates a new server on each call. The job manager and the client are fetched from their
     * providers at this moment, so they must be ready before build() runs.
     */
    @Override
    public LanguageServer build() {
        return new WeaveLanguageServer(id, workspaceServiceManager, projectKindFactory, jobManagerServiceProvider.getJobManagerService(),
                dataWeaveProtocolService.getClient(), fileScheme, commands);
    }
}
