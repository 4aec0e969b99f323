/*
 * Keeps the registry of project kinds per workspace folder URI and owns the workspace-level
 * services shared across projects. The injected singleton builds UI, configuration, command and
 * DataWeave workspace services around the protocol client. LSP workspace requests go through a
 * delegate wrapping the DataWeave workspace service. Project kinds enter through
 * onProjectKindCreated or standaloneContribution and leave through onProjectKindRemoved, with each
 * change forwarded to the DataWeave workspace service, while projectKind(uri) answers which
 * project a document belongs to. Configuration and folder changes are fanned out to registered
 * listeners, and client-bound services are connected later in onLanguageClientConnected.
 */
package org.mule.weave.extension.plugin.lsp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.mule.dx.platform.api.JDKManager;
import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.lsp.commands.CommandManagerService;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.ClientLoggerFactory;
import org.mule.weave.lsp.services.ConfigurationService;
import org.mule.weave.lsp.services.DataWeaveWorkspaceService;
import org.mule.weave.lsp.services.DiagnosticsPublisherService;
import org.mule.weave.lsp.services.TextDocumentTranslatorService;
import org.mule.weave.lsp.services.UIService;
import org.mule.weave.lsp.services.WorkspaceEditService;
import org.mule.weave.lsp.services.WorkspaceServiceContributor;
import org.mule.weave.lsp.services.WorkspaceServiceListener;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.services.delegate.WorkspaceServiceDelegate;

import scala.Option;

@Singleton
public class DefaultWorkspaceServiceManager implements WorkspaceServiceManager, WorkspaceServiceListener {

    private final DataWeaveProtocolService dataWeaveProtocolService;

    /**
     * Keyed by workspace folder URI; a concurrent map is used because registration, removal and
     * lookup are not all guarded by one lock.
     */
    private ConcurrentHashMap<String, ProjectKind> projectKindsByUri = new ConcurrentHashMap<>();
    /**
     * Set only by standaloneContribution and excluded from projectKinds(). It stays null until
     * then, which getStandaloneProjectKind maps to an empty Option.
     */
    private ProjectKind standaloneProjectKind;
    private WorkspaceServiceDelegate workspaceService = new WorkspaceServiceDelegate();
    private ClientLoggerFactory clientLoggerFactory;
    private UIService uIService;
    private ConfigurationService configurationService;
    private DataWeaveWorkspaceService dataWeaveWorkspaceService;
    private CommandManagerService commandManagerService;
    private DiagnosticsPublisherService diagnosticsPublisherService = new DiagnosticsPublisherService();
    private WorkspaceEditService workspaceEditService = new WorkspaceEditService();
    private TextDocumentTranslatorService textDocumentTranslatorService = new TextDocumentTranslatorService();
    /**
     * A synchronized list makes single add and remove calls atomic, but iterating it still
     * requires holding the list's own lock, as the notification methods below do.
     */
    private List<WorkspaceServiceListener> workspaceServiceListeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Construction order matters: the command manager must exist before the DataWeave workspace
     * service that takes it, and the delegate is initialized only once that service exists.
     */
    @Inject
    public DefaultWorkspaceServiceManager(DataWeaveProtocolService service, JobManagerServiceProvider jobManagerServiceProvider, WorkspaceExtensionsManager workspaceExtensionsManager, JDKManager jdkManager) {
        this.dataWeaveProtocolService = service;
        this.uIService = new UIService(service.getClient());
        this.configurationService = new ConfigurationService(service.getClient());
        this.commandManagerService = new CommandManagerService(jobManagerServiceProvider.getJobManagerService(), this, workspaceExtensionsManager.customCommands().toArray(new WeaveCommand[0]), jdkManager);
        this.dataWeaveWorkspaceService = new DataWeaveWorkspaceService(this.dataWeaveProtocolService.getClient(), jobManagerServiceProvider.getJobManagerService(), commandManagerService, this);
        this.workspaceService.initialize(dataWeaveWorkspaceService);
    }

    @Override
    public synchronized void standaloneContribution(String workspaceFolderUri, ProjectKind projectKind, WorkspaceServiceContributor workspaceServiceContributor) {
        this.onProjectKindCreated(workspaceFolderUri, projectKind, workspaceServiceContributor);
        this.standaloneProjectKind = projectKind;
    }

    @Override
    public Option<ProjectKind> getStandaloneProjectKind() {
        return Option.apply(this.standaloneProjectKind);
    }

    @Override
    public void onProjectKindCreated(String workspaceFolderUri, ProjectKind projectKind, WorkspaceServiceContributor workspaceServiceContributor) {
        // Only the first registration for a URI is kept and announced, and duplicates are ignored
        // silently. The callback runs inside computeIfAbsent, so it must not modify
        // projectKindsByUri.
        this.projectKindsByUri.computeIfAbsent(workspaceFolderUri, (uri) -> {
            dataWeaveWorkspaceService.onProjectKindCreated(projectKind, workspaceServiceContributor);
            return projectKind;
        });
    }

    @Override
    public Option<ProjectKind> onProjectKindRemoved(String workspaceFolderUri) {
        // remove returns null for an unknown URI, which becomes an empty Option without notifying
        // the DataWeave workspace service.
        ProjectKind projectKind = this.projectKindsByUri.remove(workspaceFolderUri);
        if (projectKind != null) {
            dataWeaveWorkspaceService.onProjectKindRemoved(projectKind);
            return Option.apply(projectKind);
        } else {
            return Option.empty();
        }
    }

    @Override
    public ProjectKind[] projectKinds() {
        // Every registered kind except the standalone one is returned. While the standalone kind
        // is null, equals(null) is false, so all kinds are returned.
        return this.projectKindsByUri.values().stream().filter(project -> !project.equals(this.standaloneProjectKind)).toArray(ProjectKind[]::new);
    }

    @Override
    public Option<ProjectKind> projectKind(String uri) {
        String translatedUri = textDocumentTranslatorService.translate(uri);
        // An exact match on the raw URI as a folder key wins. Otherwise each project is asked
        // whether the translated URI is one of its files, and findAny returns one match, or an
        // empty Option when none claims it.
        if (this.projectKindsByUri.containsKey(uri)) {
            return Option.apply(this.projectKindsByUri.get(uri));
        } else {
            return Option.apply(this.projectKindsByUri.values().stream().filter((projectKind) -> {
                return projectKind.isProjectFile(translatedUri);
            }).findAny().orElse(null));
        }
    }

    @Override
    public WorkspaceService workspaceService() {
        return this.workspaceService;
    }

    @Override
    public UIService uIService() {
        return this.uIService;
    }

    @Override
    public DiagnosticsPublisherService diagnosticsPublisherService() {
        return this.diagnosticsPublisherService;
    }

    @Override
    public WorkspaceEditService workspaceEditService() {
        return workspaceEditService;
    }

    @Override
    public TextDocumentTranslatorService textDocumentTranslatorService() {
        return this.textDocumentTranslatorService;
    }

    @Override
    public ConfigurationService configurationService() {
        return configurationService;
    }

    @Override
    public CommandManagerService commandManagerService() {
        return this.commandManagerService;
    }

    @Override
    public void onLanguageClientConnected(LanguageClient languageClient) {
        // Until this runs, clientLoggerFactory() returns null and the UI, configuration and
        // command services are not connected to a client.
        this.uIService.connect(languageClient);
        this.configurationService.connect(languageClient);
        this.commandManagerService.connect(languageClient);
        this.clientLoggerFactory = new ClientLoggerFactory(languageClient);
    }

    @Override
    public ClientLoggerFactory clientLoggerFactory() {
        return this.clientLoggerFactory;
    }

    @Override
    public void addWorkspaceServiceListeners(WorkspaceServiceListener listener) {
        this.workspaceServiceListeners.add(listener);
    }

    @Override
    public void removeWorkspaceServiceListeners(WorkspaceServiceListener listener) {
        this.workspaceServiceListeners.remove(listener);
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        // The listener callbacks run while the list lock is held, so an add or remove from another
        // thread waits until all listeners have been notified.
        synchronized (workspaceServiceListeners){
            this.workspaceServiceListeners.forEach((listener) -> {
                listener.didChangeConfiguration(params);
            });
        }
    }

    @Override
    public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
        // Folder changes follow the same locking and fan-out rule as configuration changes.
        synchronized (workspaceServiceListeners){
            this.workspaceServiceListeners.forEach((listener) -> {
                listener.didChangeWorkspaceFolders(params);
            });
        }
    }
}
