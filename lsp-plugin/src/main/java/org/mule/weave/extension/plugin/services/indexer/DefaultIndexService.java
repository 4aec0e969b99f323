/*
 * Keeps per-indexer partitions of parsed DataWeave data in step with a project's files.
 * injectContext supplies the internal bus, logger, file system, metadata and job manager;
 * initialize then subscribes to internal events, and initialized builds one partition per indexer
 * extension and schedules a job that indexes every project file. File create and change events
 * re-index one file, deletes and library removals purge entries by URL, library additions index
 * each library in parallel on the indexing executor, and a structure change clears every partition
 * and rebuilds. Each batch of work is bracketed by IndexingStarted and IndexingFinished events on
 * the extension bus, and shutdown sets a flag that running loops check between files.
 */
package org.mule.weave.extension.plugin.services.indexer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.events.IndexingFinishedEvent;
import org.mule.weave.extension.api.events.IndexingStartedEvent;
import org.mule.weave.extension.api.events.IndexingType;
import org.mule.weave.extension.api.extension.indexer.IndexPartition;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.extension.api.extension.indexer.IndexerID;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.plugin.project.ProjectExtensionsManager;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.IDEExecutors;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.jobs.Status;
import org.mule.weave.lsp.jobs.Task;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.events.ProjectStructureChangedEvent;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.ProjectNames;
import org.mule.weave.lsp.utils.VFUtils;
import org.mule.weave.lsp.vfs.ArtifactVirtualFileSystem;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.lsp.vfs.events.LibrariesAddedEvent;
import org.mule.weave.lsp.vfs.events.LibrariesRemovedEvent;
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileChangedEvent;
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileCreatedEvent;
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileDeletedEvent;
import org.mule.weave.v2.api.tooling.internal.DefaultDWAstNode;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.inspector.CodeInspectorService;
import org.mule.weave.v2.inspector.NoOpCodeInspectorService$;
import org.mule.weave.v2.parser.DocumentParser;
import org.mule.weave.v2.parser.ast.AstNode;
import org.mule.weave.v2.parser.phase.ParsingResult;
import org.mule.weave.v2.parser.phase.ParsingServiceManager;
import org.mule.weave.v2.parser.phase.ParsingServiceManagerProvider;
import org.mule.weave.v2.parser.phase.PhaseResult;
import org.mule.weave.v2.parser.phase.UserDefinedParsingServiceManagerProvider;
import org.mule.weave.v2.scope.AstNavigator;
import org.mule.weave.v2.sdk.ParsingContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Predef;
import scala.Tuple2;
import scala.collection.JavaConverters;

public class DefaultIndexService implements IndexService, ProjectKindContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndexService.class);

    /**
     * Keyed by indexer id; a concurrent map because event handlers, the scheduled job and the
     * library tasks may read and write it from different threads.
     */
    private final Map<IndexerID<?, ?>, DefaultIndexPartition<?, ?>> partitions = new ConcurrentHashMap<>();
    private final ExecutorService scheduler = IDEExecutors.indexingExecutor();
    /**
     * Checked between files by the project job and by the library tasks; initialize resets it, so
     * a restarted service indexes again.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final ProjectExtensionsManager extensionsManager;
    private final Project project;
    private final IEventBus eventBus;
    private InternalEventBus internalEventBus;
    private ClientLogger clientLogger;
    private ProjectFileSystemService projectVirtualFileSystem;
    private ProjectMetadata projectMetadata;
    private JobManagerService jobManagerService;

    @Override
    public void shutdown() {
        // Only turns false into true; if already stopped it stays stopped, the same end state as
        // set(true).
        this.stopped.compareAndSet(false, true);
    }

    public DefaultIndexService(ProjectExtensionsManager extensionsManager, Project project, IEventBus eventBus) {
        this.extensionsManager = extensionsManager;
        this.project = project;
        this.eventBus = eventBus;
    }

    @Override
    public void initialize() {
        // Reset first so that a previous shutdown does not cut short the indexing triggered by the
        // handlers registered below.
        this.stopped.set(false);
        //Register extensions and create partitions
        this.internalEventBus.register(ProjectStructureChangedEvent.PROJECT_STRUCTURE_CHANGED(), (previousProjectStructure, newProjectStructure) -> {
            // Clearing before initialized means indexers that no longer apply lose their
            // partitions and the project is reindexed into fresh, empty ones; the previous and new
            // structures are not used.
            this.partitions.clear();
            this.initialized();
        });

        // Runs synchronously on the event thread, purging every file of each removed library from
        // all partitions; the finished event is tagged DEPENDENCIES.
        this.internalEventBus.register(LibrariesRemovedEvent.LIBRARIES_REMOVED(), libraries -> {
            eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            for (ArtifactVirtualFileSystem library : libraries) {
                for (Iterator<VirtualFile> virtualFileIterator = library.listFiles(); virtualFileIterator.hasNext(); ) {
                    final VirtualFile next = virtualFileIterator.next();
                    removeFile(next);
                }
            }
            eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata, IndexingType.DEPENDENCIES));
        });

        //Register indexing for libraries
        this.internalEventBus.register(LibrariesAddedEvent.LIBRARIES_ADDED(), vfs -> {
            final long librariesIndexStart = System.currentTimeMillis();
            this.clientLogger.logInfo("Library indexing started.");
            this.eventBus.fireEvent(new IndexingStartedEvent(this.projectMetadata));
            // One Callable per library, so libraries index in parallel while files within a
            // library are indexed in order; each task checks the stop flag before starting and
            // before every file, and returns null because the results are ignored.
            final List<Callable<Object>> indexers = Arrays.stream(vfs).map(vf -> (Callable<Object>) () -> {
                if (stopped.get()) {
                    return null;
                }
                final long start = System.currentTimeMillis();
                Iterator<VirtualFile> virtualFileIterator = vf.listFiles();
                while (virtualFileIterator.hasNext()) {
                    if (stopped.get()) {
                        return null;
                    }
                    final VirtualFile next = virtualFileIterator.next();
                    indexFile(next);
                }
                LOGGER.debug("Indexing: '{}' took {}ms", vf.artifactId(), System.currentTimeMillis() - start);
                return null;
            }).collect(Collectors.toList());

            // invokeAll blocks until every library task ends, so it runs on the orchestration
            // executor and the event handler returns at once; the finally block fires the finished
            // event and logs the total even when interrupted, e.g. a start at 1000 ms and
            // completion at 4500 ms logs "took 3500ms".
            IDEExecutors.indexingOrchestrationExecutor().execute(() -> {
                try {
                    this.scheduler.invokeAll(indexers);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the thread's interrupt status, so it is
                    // set again here.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Library indexing interrupted for project '{}'", this.project.getLocation());
                } finally {
                    eventBus.fireEvent(new IndexingFinishedEvent(this.projectMetadata, IndexingType.DEPENDENCIES));
                    this.clientLogger.logInfo(String.format("Indexing all libraries finished and took %sms.", System.currentTimeMillis() - librariesIndexStart));
                }
            });
        });

        //Register file actions
        this.internalEventBus.register(ProjectVirtualFileDeletedEvent.VIRTUAL_FILE_DELETED(), vf -> {
            // Single-file events run synchronously and are bracketed by started and finished
            // events that carry no indexing type.
            eventBus.fireEvent(new IndexingStartedEvent(this.projectMetadata));
            removeFile(vf);
            eventBus.fireEvent(new IndexingFinishedEvent(this.projectMetadata));
        });
        this.internalEventBus.register(ProjectVirtualFileCreatedEvent.VIRTUAL_FILE_CREATED(), vf -> {
            // Creation and change share one path: indexFile drops the file's old entries before
            // re-indexing, so a changed file leaves no stale data.
            eventBus.fireEvent(new IndexingStartedEvent(this.projectMetadata));
            indexFile(vf);
            eventBus.fireEvent(new IndexingFinishedEvent(this.projectMetadata));
        });
        this.internalEventBus.register(ProjectVirtualFileChangedEvent.VIRTUAL_FILE_CHANGED(), vf -> {
            eventBus.fireEvent(new IndexingStartedEvent(this.projectMetadata));
            indexFile(vf);
            eventBus.fireEvent(new IndexingFinishedEvent(this.projectMetadata));
        });

    }


    private void removeFile(VirtualFile vf) {
        // Removal reaches every partition whatever the file type, unlike indexFile, which only
        // handles DataWeave files.
        this.partitions.values().forEach(r -> r.removeEntries(vf.url()));
    }

    private void indexFile(VirtualFile vf) {
        // Non-DataWeave files are skipped entirely, including removal of any entries they already
        // have.
        if (VFUtils.isDWFile(vf.url())) {
            // Old entries for this URL go first, so a file that now fails to parse ends up with no
            // entries rather than outdated ones.
            this.partitions.values().forEach(r -> r.removeEntries(vf.url()));
            final Map<Class<?>, Object> services = new HashMap<>();
            // The parsing context gets only a no-op code inspector service.
            services.put(CodeInspectorService.class, NoOpCodeInspectorService$.MODULE$);
            // Supplies the implicit evidence Scala's toMap requires, which Java has to pass
            // explicitly.
            final Predef.$less$colon$less<Tuple2<Class<?>, Object>, Tuple2<Class<?>, Object>> pairEvidence = Predef.conforms();
            final ParsingServiceManagerProvider serviceProvider =
                    new UserDefinedParsingServiceManagerProvider(
                            JavaConverters.mapAsScalaMapConverter(services).asScala().toMap(pairEvidence)
                    );

            final ParsingServiceManager parsingServiceManager = new ParsingServiceManager(serviceProvider);
            final DocumentParser documentParser = new DocumentParser(1);
            final PhaseResult<ParsingResult<AstNode>> parse = documentParser.parse(vf.asResource(), ParsingContextFactory.createParsingContext(vf.getNameIdentifier(), false, parsingServiceManager));

            // Without a parse result nothing is indexed, and the partitions keep no entries for
            // this URL since they were cleared above.
            if (parse.hasResult()) {
                final AstNode node = parse.getResult().astNode();
                final DefaultDWAstNode defaultDWAstNode = new DefaultDWAstNode(node, new AstNavigator(node), Option.empty(), Option.empty());
                // One wrapped AST, built once, is handed to every partition under the same URL.
                this.partitions.values().forEach(region -> region.index(vf.url(), defaultDWAstNode));
            }
        }
    }

    @Override
    public void initialized() {
        // Partitions are put, not merged: an id already present gets a fresh empty partition, and
        // ids no longer returned stay in the map unless it was cleared first, as the
        // structure-change handler does.
        final List<IndexerExtension<?, ?>> indexerExtensions = this.extensionsManager.indexersFor(this.project);
        for (IndexerExtension<?, ?> indexerExtension : indexerExtensions) {
            LOGGER.debug("Registering indexer: {} ", indexerExtension.id());
            this.partitions.put(indexerExtension.id(), new DefaultIndexPartition<>(indexerExtension));
        }

        // Begin indexing with user facing job

        this.jobManagerService.schedule(new Task() {

            @Override
            public void run(Status status) {
                // Runs as a user-visible job; early exits on cancellation or shutdown still pass
                // through the finally block, so a finished event and a duration log follow every
                // started event.
                final long start = System.currentTimeMillis();
                clientLogger.logInfo("Indexing started.");
                eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));

                try {
                    final Iterator<VirtualFile> virtualFileIterator = projectVirtualFileSystem.listFiles();
                    while (virtualFileIterator.hasNext()) {
                        // Checked before each file, so a cancel or shutdown takes effect only
                        // after the file currently being indexed is done.
                        if (status.canceled() || stopped.get()) {
                            return;
                        }
                        final VirtualFile next = virtualFileIterator.next();
                        indexFile(next);
                    }
                } finally {
                    eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
                    clientLogger.logInfo(String.format("Indexing finished and took %sms.", System.currentTimeMillis() - start));
                }
            }
        }, "Indexing DataWeave Project [" + ProjectNames.displayName(this.project) + "]", "Indexing project files");
    }

    @Override
    public <K, V> IndexPartition<K, V> partitionOf(IndexerID<K, V> id) {
        // The unchecked cast holds because each partition is stored under the id of the extension
        // it was built from; an unknown id returns null.
        return (IndexPartition<K, V>) this.partitions.get(id);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // Must run before initialize and initialized, which use all of these fields without null
        // checks.
        this.internalEventBus = projectKind.eventBus();
        this.clientLogger = context.loggerFactory().createLogger(DefaultIndexService.class);
        this.projectVirtualFileSystem = projectKind.toolingService(ProjectFileSystemService.class);
        this.projectMetadata = context.projectMetadata();
        this.jobManagerService = context.jobManagerService();
    }
}
