/*
 * Supplies DataWeave context metadata (input types and output type) for a file by asking the agent
 * service to infer it from that file's active scenario, and keeps one result per scenario path.
 * injectContext must run before initialize and metadata, because it sets the event bus and the two
 * tooling services they use. Concurrent requests for the same scenario share one pending future in
 * inFlight. The finished result goes into metadataCache, and the file-change listener registered
 * by initialize drops both entries when a related file changes.
 */
package org.mule.weave.extension.plugin.services.metadata;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;
import org.mule.weave.extension.api.metadata.InputMetadata;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.agent.ScenarioMetadataResult;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.agent.WeaveTypeBind;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.Scenario;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.services.events.FileChangedEvent;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.URLUtils;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

public class SampleBasedMetadataProviderService implements WeaveSampleBasedMetadataProviderService, ProjectKindContextAware {

    /**
     * Completed metadata keyed by the scenario's absolute path; only the inference callback in
     * resolveMetadata fills it, and the file-change listener clears it.
     */
    private final Map<String, ContextMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * Pending inference per scenario path, so callers that arrive while one is running wait on the
     * same future instead of starting another agent request.
     */
    private final Map<String, CompletableFuture<ContextMetadata>> inFlight = new ConcurrentHashMap<>();

    private InternalEventBus eventBus;
    private WeaveScenarioManagerService weaveScenarioManagerService;
    private WeaveAgentService weaveAgentService;

    @Override
    public void initialize() {
        // Reads eventBus, so this throws NullPointerException unless injectContext ran first.
        eventBus.register(FileChangedEvent.FILE_CHANGED_EVENT(), (uri, changeType) -> {
            // Invalidate cached metadata of scenarios related to the changed file
            // Cached and pending scenarios alike: a pending inference read the old contents.
            Set<String> scenarioPaths = new HashSet<>(this.metadataCache.keySet());
            // Both key sets are copied into a new set, so entries can be removed from the two maps
            // while this loop runs.
            scenarioPaths.addAll(this.inFlight.keySet());
            for (String scenarioPath : scenarioPaths) {
                // Matches in both directions: the changed file lies under the scenario path, or
                // the changed path is a folder that contains the scenario.
                if (URLUtils.isChildOf(uri, new File(scenarioPath)) || URLUtils.isChildOf(
                        URLUtils.toLSPUrl(scenarioPath), uri)) {
                    this.metadataCache.remove(scenarioPath);
                    // Later callers start a new inference, and the old one's result leaves the
                    // cache once it comes.
                    CompletableFuture<ContextMetadata> pending = this.inFlight.remove(scenarioPath);
                    if (pending != null) {
                        // thenRun fires after the thenApply stage has stored its result, so that
                        // stale entry is removed. If the inference fails, nothing was stored and
                        // thenRun does not fire.
                        pending.thenRun(() -> this.metadataCache.remove(scenarioPath));
                    }
                }
            }
        });
    }

    @Override
    public Optional<ContextMetadata> metadata(VirtualFile vFile) {
        try {
            // A null file yields empty metadata rather than an empty Optional.
            if (vFile == null) {
                return Optional.of(new ContextMetadata());
            }

            if (!(vFile.resourceIdentifier() instanceof NameIdentifier)) {
                throw new IllegalArgumentException(
                        String.format(
                                "Unexpected `virtual file` instance, please, contact the extension owner. Actual: %s",
                                vFile.getClass().getName()));
            }

            NameIdentifier nameIdentifier = (NameIdentifier) vFile.resourceIdentifier();
            Option<Scenario> maybeScenario = this.weaveScenarioManagerService.activeScenario(nameIdentifier);

            // Without an active scenario there is nothing to infer from, so the result has empty
            // inputs and a null output type.
            if (!maybeScenario.isDefined()) {
                return Optional.of(new ContextMetadata(new InputMetadata(), null));
            }

            // If we can construct a context to ask the metadata
            return Optional.of(resolveMetadata(maybeScenario.get()));

        } catch (ExecutionException e) {
            throw new RuntimeException("Unexpected error trying to obtain metadata", e);
        } catch (TimeoutException e) {
            throw new RuntimeException("Timed out waiting for agent metadata inference", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Unexpected error trying to obtain metadata", e);
        }
    }

    private ContextMetadata resolveMetadata(final Scenario scenario) throws ExecutionException, InterruptedException, TimeoutException {
        String scenarioPath = scenario.file().getAbsolutePath();
        // A cache hit returns without calling the agent.
        ContextMetadata cached = this.metadataCache.get(scenarioPath);
        if (cached != null) {
            return cached;
        }
        // computeIfAbsent makes check-and-start atomic per path, so threads that all missed the
        // cache share one inference. Example: threads A and B both ask for the same scenario; A's
        // lambda starts the agent request, and B receives A's future.
        CompletableFuture<ContextMetadata> inferRequest = this.inFlight.computeIfAbsent(scenarioPath,
                key -> this.weaveAgentService.inferScenarioMetadata(scenario).thenApply(result -> {
                    InputMetadata inputMetadata = buildInputMetadata(result);
                    DWType outputType = result.outputType().isDefined() ? result.outputType().get() : null;
                    ContextMetadata contextMetadata = new ContextMetadata(inputMetadata, outputType);
                    this.metadataCache.put(key, contextMetadata);
                    return contextMetadata;
                }));
        try {
            // Waits at most AGENT_TIMEOUT_SECONDS. On timeout the inference keeps running and can
            // still fill the cache for a later call.
            return inferRequest.get(AGENT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            // The two-argument remove drops only this exact future, so a newer request stored
            // after the listener removed this one stays in place. Failed and timed-out futures
            // leave the map here, so the next call starts a fresh inference.
            this.inFlight.remove(scenarioPath, inferRequest);
        }
    }

    private InputMetadata buildInputMetadata(ScenarioMetadataResult result) {
        // Absent binds give empty inputs. Otherwise each bind's name maps to its type, and a
        // repeated name keeps the type of the last bind.
        if (!result.inputBinds().isDefined()) {
            return new InputMetadata();
        }
        WeaveTypeBind[] binds = result.inputBinds().get();
        Map<String, DWType> inputs = new HashMap<>();
        Arrays.stream(binds).forEach(b -> inputs.put(b.name(), b.wtype()));
        return new InputMetadata(inputs);
    }

    /**
     * Limits how long each caller waits, in seconds; it does not stop the agent's own work.
     */
    private static final long AGENT_TIMEOUT_SECONDS = 60L;

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // All three collaborators come from the project kind, and both initialize and metadata
        // depend on them being set here.
        this.eventBus = projectKind.eventBus();

        this.weaveScenarioManagerService = projectKind.toolingService(WeaveScenarioManagerService.class);
        this.weaveAgentService = projectKind.toolingService(WeaveAgentService.class);
    }
}
