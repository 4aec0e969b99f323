package org.mule.weave.extension.plugin.maven.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.transfer.ArtifactNotFoundException;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.mule.weave.lsp.services.DiagnosticsPublisherService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

/**
 * Central manager for computing and publishing Maven-related diagnostics.
 * <p>
 * Stores the latest known diagnostic set per URI and republishes the combined
 * set (POM parsing + dependency resolution + module structure) whenever any category updates.
 */
public class MavenDiagnosticManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MavenDiagnosticManager.class);
    private static final String DIAGNOSTIC_SOURCE = "mule";
    /**
     * Measured in lines above and below an artifactId match when looking for its groupId.
     */
    private static final int TAG_RADIUS = 25;

    private final DiagnosticsPublisherService publisherService;
    /**
     * Keyed by Path.toUri().toString(). Every method must derive the key the same way, or the
     * categories split across entries.
     */
    private final ConcurrentHashMap<String, PomDiagnosticsState> stateByUri = new ConcurrentHashMap<>();

    public MavenDiagnosticManager(DiagnosticsPublisherService publisherService) {
        this.publisherService = publisherService;
    }

    /**
     * Builds diagnostics from a dependency resolution failure and publishes them for the POM at {@code pomPath}.
     * <p>
     * The method locates the {@link org.eclipse.aether.resolution.DependencyResolutionException} in the
     * throwable cause chain, inspects its {@link org.eclipse.aether.resolution.DependencyResult} to identify the
     * unresolved artifacts, and creates one diagnostic per unresolved artifact with a descriptive message. If no
     * {@code DependencyResolutionException} is found in the cause chain, or it lists no unresolved artifact, a single
     * fallback diagnostic is published.
     * <p>
     * It only updates diagnostics for the resolution category of state and does not clear or modify other
     * categories (e.g., POM parsing or module structure diagnostics). Publication is scoped to the provided
     * {@code pomPath} URI.
     *
     * @param error   the throwable thrown during dependency resolution
     * @param pomPath path to the affected pom file; if {@code null}, the method is a no-op
     */
    public void publishDependencyResolutionDiagnostics(Throwable error, Path pomPath) {
        if (pomPath == null) {
            return;
        }
        String uri = pomPath.toUri().toString();
        try {
            Optional<DependencyResolutionException> maybeResolutionEx =
                    findInCauseChain(error, DependencyResolutionException.class);
            List<Diagnostic> diagnostics = new ArrayList<>();
            if (maybeResolutionEx.isPresent()) {
                DependencyResult result = maybeResolutionEx.get().getResult();
                if (result != null) {
                    result.getArtifactResults().forEach(artifactResult -> {
                        // A null artifact in the result marks the request as unresolved. The
                        // requested coordinates come from getRequest().
                        if (artifactResult.getArtifact() == null) { // unresolved
                            Artifact artifact = artifactResult.getRequest().getArtifact();
                            Range range = artifact != null ? findArtifactRangeInPom(pomPath, artifact) : defaultRange();
                            // Only the first recorded exception shapes the message. An absent or
                            // blank detail becomes an empty message, not null.
                            String message = getResolutionDetail(artifactResult.getExceptions().stream()
                                            .findFirst()
                                            .orElse(null),
                                    artifact).filter(StringUtils::isNotBlank)
                                    .orElse("");
                            diagnostics.add(buildError(range, message));
                        }
                    });
                }
            }
            if (diagnostics.isEmpty()) {
                // When there is no resolution exception, or it names no unresolved artifact (a
                // collection failure), the message is "base . detail". If the detail is blank,
                // base is used alone and may be null.
                String base = error.getMessage();
                String message = getDetail(error.getCause()).filter(StringUtils::isNotBlank)
                        .map(detail -> StringUtils.isNotBlank(base) ? base + " . " + detail : detail)
                        .orElse(base);
                diagnostics.add(buildError(defaultRange(), message));
            }
            // Replaces the whole resolution category, so each report drops diagnostics from the
            // previous failure.
            updateAndPublish(uri, state -> state.withResolutionDiagnostics(diagnostics));
        } catch (Exception ex) {
            LOGGER.error("Failed to publish dependency resolution diagnostics for {}", uri, ex);
        }
    }

    /**
     * Builds diagnostics from a POM parsing failure and publishes them for the POM at {@code pomPath}.
     * <p>
     * The method walks the throwable's cause chain to find a {@link org.xml.sax.SAXParseException}; when found,
     * the exact line/column is used to position the diagnostic. If no SAX exception is present, a fallback
     * diagnostic spanning the beginning of the file is published using the top-level {@link Throwable} message.
     * The diagnostic content is stored in the parsing category of the URI's diagnostic state and merged with
     * other categories (for example, resolution and structure) when published.
     * <p>
     * If {@code pomPath} is {@code null} the method simply returns. Any unexpected error is logged and no
     * diagnostics will be published.
     *
     * @param error   the throwable representing the parsing problem
     * @param pomPath path to the POM file to which diagnostics should be attached
     */
    public void publishPomParsingDiagnostics(Throwable error, Path pomPath) {
        if (pomPath == null) {
            return;
        }
        String uri = pomPath.toUri().toString();
        try {
            SAXParseException sax = findInCauseChain(error, SAXParseException.class).orElse(null);
            Range range = sax != null ? rangeFromSax(sax) : defaultRange();
            // The SAX message wins. Otherwise the top-level message is used, and the result may be
            // null if both are absent.
            String message = sax != null && sax.getMessage() != null
                    ? sax.getMessage()
                    : (error != null ? error.getMessage() : null);
            updateAndPublish(uri, state -> state.withParsingDiagnostics(List.of(buildError(range, message))));
        } catch (Exception ex) {
            LOGGER.error("Failed to publish pom parsing diagnostics for {}", uri, ex);
        }
    }

    /**
     * Clears previously published dependency resolution diagnostics for the POM at {@code pomPath}.
     * <p>
     * This resets the dependency resolution category for the URI and republishes the merged diagnostics
     * (retaining parsing and structure categories).
     *
     * @param pomPath path to the POM whose resolution diagnostics should be cleared; no-op if {@code null}
     */
    public void clearDependencyResolutionDiagnostics(Path pomPath) {
        if (pomPath == null) {
            return;
        }
        String uri = pomPath.toUri().toString();
        updateAndPublish(uri, state -> state.withResolutionDiagnostics(List.of()));
    }

    /**
     * Clears previously published POM parsing diagnostics for the POM at {@code pomPath}.
     * <p>
     * Parsing category is reset and combined diagnostics are republished.
     *
     * @param pomPath path to the POM whose parsing diagnostics should be cleared; no-op if {@code null}
     */
    public void clearPomParsingDiagnostics(Path pomPath) {
        if (pomPath == null) {
            return;
        }
        String uri = pomPath.toUri().toString();
        updateAndPublish(uri, state -> state.withParsingDiagnostics(List.of()));
    }

    /**
     * Clears ALL diagnostics (regardless of category) for the POM at {@code pomPath}.
     * <p>
     * Removes the stored state for the URI and publishes an empty diagnostic list to clients.
     *
     * @param pomPath path to the POM for which diagnostics should be cleared; no-op if {@code null}
     */
    public void clearDiagnostics(Path pomPath) {
        if (pomPath == null) {
            return;
        }
        String uri = pomPath.toUri().toString();
        // Removing the state alone would leave stale diagnostics on the client, so an empty list
        // is published as well.
        stateByUri.remove(uri);
        publisherService.publishDiagnostics(new PublishDiagnosticsParams(uri, List.of()));
    }

    private void updateAndPublish(String uri, UnaryOperator<PomDiagnosticsState> updater) {
        // compute runs atomically per URI, so concurrent updates to different categories are not
        // lost. A missing entry starts as an empty state, so the first update of any category
        // still publishes.
        PomDiagnosticsState updated = stateByUri.compute(uri, (k, existing) -> updater.apply(existing != null ? existing : new PomDiagnosticsState()));
        // The published list always holds every stored category, in the order parsing, resolution,
        // structure. Publishing one category alone would wipe the others on the client.
        List<Diagnostic> merged = new ArrayList<>(updated.parsingDiagnostics);
        merged.addAll(updated.resolutionDiagnostics);
        merged.addAll(updated.structureDiagnostics);
        publisherService.publishDiagnostics(new PublishDiagnosticsParams(uri, merged));
    }

    private Optional<String> getResolutionDetail(Exception e, Artifact artifact) {
        if (artifact != null && e instanceof ArtifactNotFoundException) {
            // Not-found failures get a fixed message naming the coordinates instead of the
            // exception text.
            return Optional.of("Could not find artifact " + artifact + " in repositories");
        }
        return getDetail(e);
    }

    private Optional<String> getDetail(Throwable exception) {
        if (exception == null) {
            return Optional.empty();
        }
        // The whole cause chain is searched, but only handshake failures with the two trust-path
        // messages get the truststore hint.
        if (isSSLHandshakeException(collectCauses(exception))) {
            return Optional.of("Unable to find valid SSL certificates, you might need to configure the JVM truststore");
        }
        String message = StringUtils.defaultString(exception.getLocalizedMessage());
        if (StringUtils.isBlank(message)) {
            return Optional.empty();
        }
        // Example: a wrapper "Transfer failed" whose root is an IOException "timeout" gives
        // "Transfer failed . IOException: timeout".
        return Optional.of(message + " . " + ExceptionUtils.getRootCauseMessage(exception));
    }

    private static HashSet<Throwable> collectCauses(Throwable root) {
        HashSet<Throwable> seen = new HashSet<>();
        // seen.add returns false on a repeated throwable, which stops the walk on cyclic cause
        // chains instead of looping forever.
        for (Throwable current = root; current != null && seen.add(current); current = current.getCause()) {
            // collect causes
        }
        return seen;
    }

    private static boolean isSSLHandshakeException(HashSet<Throwable> causes) {
        return causes.stream()
                .filter(SSLHandshakeException.class::isInstance)
                .anyMatch(e -> e.getMessage() != null && (e.getMessage().contains("PKIX path building failed") ||
                        e.getMessage().contains("Valid cert chain, but no trust certificate found")));
    }

    private static <T extends Throwable> Optional<T> findInCauseChain(Throwable error, Class<T> type) {
        HashSet<Throwable> seen = new HashSet<>();
        // Same cycle guard as collectCauses. Returns the outermost match, the one closest to
        // error.
        for (Throwable current = error; current != null && seen.add(current); current = current.getCause()) {
            if (type.isInstance(current)) {
                return Optional.of(type.cast(current));
            }
        }
        return Optional.empty();
    }

    private static Diagnostic buildError(Range range, String message) {
        Diagnostic d = new Diagnostic(range, message);
        d.setSeverity(DiagnosticSeverity.Error);
        d.setSource(DIAGNOSTIC_SOURCE);
        return d;
    }

    private static Range rangeFromSax(SAXParseException sax) {
        // SAX positions are 1-based and LSP positions 0-based. Example: line 12, column 5 becomes
        // (11,4)-(11,5). Unknown positions (-1) clamp to 0.
        int line = Math.max(0, sax.getLineNumber() - 1);
        int col = Math.max(0, sax.getColumnNumber() - 1);
        return new Range(new Position(line, col), new Position(line, col + 1));
    }

    private static Range defaultRange() {
        // One-character range at the very start of the file, used whenever no better location is
        // known.
        return new Range(new Position(0, 0), new Position(0, 1));
    }

    private Range findArtifactRangeInPom(Path pomPath, Artifact artifact) {
        try {
            List<String> lines = Files.readAllLines(pomPath, StandardCharsets.UTF_8);
            String artifactId = artifact.getArtifactId();
            String groupId = artifact.getGroupId();

            // Prefer an artifactId match with the groupId nearby; otherwise use the first artifactId match
            List<Integer> candidates = findLinesWithTagValue(lines, "artifactId", artifactId);
            for (int lineIndex : candidates) {
                if (hasNearbyTagValue(lines, lineIndex, "groupId", groupId, TAG_RADIUS)) {
                    return rangeForEnclosingDependencyBlock(lines, lineIndex, artifactId);
                }
            }
            if (!candidates.isEmpty()) {
                return rangeForEnclosingDependencyBlock(lines, candidates.get(0), artifactId);
            }
        } catch (IOException ex) {
            LOGGER.debug("Unable to read pom file for diagnostic range: {}", pomPath, ex);
        }
        return defaultRange();
    }

    private static Range rangeForEnclosingDependencyBlock(List<String> lines, int artifactIdLine, String fallback) {
        // Both searches include the artifactId line itself. Upward finds the opening tag, downward
        // the closing tag.
        int startLine = findNearestLineWith(lines, artifactIdLine, "<dependency", true).orElse(-1);
        int endLine = findNearestLineWith(lines, artifactIdLine, "</dependency>", false).orElse(-1);
        // Without a well-ordered block, only the artifactId value on its own line is highlighted.
        if (startLine < 0 || endLine < 0 || startLine > endLine) {
            return rangeForValueInLine(lines, artifactIdLine, fallback);
        }
        String startText = lines.get(startLine);
        int startChar = Math.max(0, startText.indexOf("<dependency"));
        String endText = lines.get(endLine);
        int endIdx = endText.indexOf("</dependency>");
        // The end column points just past "</dependency>". If the tag is missing on that line, the
        // end column is the line length.
        int endChar = endIdx >= 0 ? endIdx + "</dependency>".length() : endText.length();
        // The end column is at least 1, so the range is never empty on column 0.
        return new Range(new Position(startLine, startChar), new Position(endLine, Math.max(1, endChar)));
    }

    private static Optional<Integer> findNearestLineWith(List<String> lines, int from, String needle, boolean up) {
        if (up) {
            for (int i = from; i >= 0; i--) {
                if (lines.get(i) != null && lines.get(i).contains(needle)) {
                    return Optional.of(i);
                }
            }
        } else {
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i) != null && lines.get(i).contains(needle)) {
                    return Optional.of(i);
                }
            }
        }
        return Optional.empty();
    }

    private static List<Integer> findLinesWithTagValue(List<String> lines, String tag, String value) {
        List<Integer> results = new ArrayList<>();
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null) continue;
            int openIdx = line.indexOf(open);
            int closeIdx = line.indexOf(close);
            // The open and close tags must sit on the same line with the close after the open.
            // Values split across lines are never matched.
            if (openIdx >= 0 && closeIdx > openIdx) {
                String inside = line.substring(openIdx + open.length(), closeIdx).trim();
                if (Objects.equals(inside, value)) {
                    results.add(i);
                }
            }
        }
        return results;
    }

    private static boolean hasNearbyTagValue(List<String> lines, int center, String tag, String value, int radius) {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int start = Math.max(0, center - radius);
        // The window spans radius lines each side of center, clamped to the file. Example: center
        // 10, radius 25 gives lines 0 to 35 in a 40-line file.
        int end = Math.min(lines.size() - 1, center + radius);
        for (int i = start; i <= end; i++) {
            String line = lines.get(i);
            if (line == null) continue;
            int openIdx = line.indexOf(open);
            int closeIdx = line.indexOf(close);
            if (openIdx >= 0 && closeIdx > openIdx) {
                String inside = line.substring(openIdx + open.length(), closeIdx).trim();
                if (Objects.equals(inside, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Range rangeForValueInLine(List<String> lines, int lineIndex, String value) {
        if (lineIndex < 0 || lineIndex >= lines.size() || value == null) {
            return defaultRange();
        }
        String line = lines.get(lineIndex);
        if (line == null) {
            return defaultRange();
        }
        int pos = line.indexOf(value);
        // If the value is not found, the range starts at column 0 of that line.
        if (pos < 0) pos = 0;
        // The width is at least 1, so an empty value still yields a one-character range.
        return new Range(new Position(lineIndex, pos), new Position(lineIndex, pos + Math.max(1, value.length())));
    }

    /**
     * Publishes diagnostics for {@code <module>} entries whose pom.xml does not exist.
     * <p>
     * Each entry in {@code missingModules} is expected to be the exact text inside a {@code <module>} element.
     * This method locates the corresponding {@code <module>} tags in the POM, computes a diagnostic range for
     * each missing module, and publishes an error as part of the POM's module-structure category.
     *
     * @param missingModules list of module names (as declared in the POM) whose pom.xml does not exist
     * @param pomPath        path to the POM containing the declarations; no-op if {@code null} or the list is empty
     */
    public void publishMissingModuleDiagnostics(List<String> missingModules, Path pomPath) {
        // An empty list returns without touching stored structure diagnostics. Use
        // clearStructureDiagnostics to remove them.
        if (pomPath == null || missingModules.isEmpty()) {
            return;
        }
        String uri = pomPath.toUri().toString();
        try {
            List<Diagnostic> diagnostics = new ArrayList<>();
            try {
                List<String> lines = Files.readAllLines(pomPath, StandardCharsets.UTF_8);
                for (String module : missingModules) {
                    Range range = findModuleRange(lines, module);
                    diagnostics.add(buildError(range, "Module '" + module + "' is declared but its pom.xml does not exist"));
                }
            } catch (IOException ex) {
                LOGGER.debug("Unable to read pom file for missing module diagnostic range: {}", pomPath, ex);
                for (String module : missingModules) {
                    diagnostics.add(buildError(defaultRange(), "Module '" + module + "' is declared but its pom.xml does not exist"));
                }
            }
            // Replaces the whole structure category with exactly the modules passed in.
            updateAndPublish(uri, state -> state.withStructureDiagnostics(diagnostics));
        } catch (Exception ex) {
            LOGGER.error("Failed to publish missing module diagnostics for {}", uri, ex);
        }
    }

    /**
     * Clears diagnostics associated with module-structure issues (e.g., missing {@code <module>} targets)
     * for the POM at {@code pomPath}.
     * <p>
     * Only resets the structure category and republishes the merged diagnostics (retains parsing and
     * resolution categories). No-op if {@code pomPath} is {@code null}.
     *
     * @param pomPath path to the POM whose structure diagnostics should be cleared
     */
    public void clearStructureDiagnostics(Path pomPath) {
        if (pomPath == null) {
            return;
        }
        String uri = pomPath.toUri().toString();
        updateAndPublish(uri, state -> state.withStructureDiagnostics(List.of()));
    }

    private Range findModuleRange(List<String> lines, String module) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null) continue;
            int openIdx = line.indexOf("<module>");
            int closeIdx = line.indexOf("</module>");
            if (openIdx >= 0 && closeIdx > openIdx) {
                String inside = line.substring(openIdx + "<module>".length(), closeIdx).trim();
                // Only the first matching <module> line is used, so duplicate declarations all
                // point at that line.
                if (Objects.equals(inside, module)) {
                    return rangeForValueInLine(lines, i, module);
                }
            }
        }
        return defaultRange();
    }

    /**
     * Immutable snapshot of one POM's diagnostics. Each with* call replaces one category's list
     * wholesale and keeps the other two.
     */
    private static class PomDiagnosticsState {
        final List<Diagnostic> parsingDiagnostics;
        final List<Diagnostic> resolutionDiagnostics;
        final List<Diagnostic> structureDiagnostics;

        PomDiagnosticsState() {
            this(List.of(), List.of(), List.of());
        }

        PomDiagnosticsState(List<Diagnostic> parsingDiagnostics, List<Diagnostic> resolutionDiagnostics, List<Diagnostic> structureDiagnostics) {
            this.parsingDiagnostics = parsingDiagnostics;
            this.resolutionDiagnostics = resolutionDiagnostics;
            this.structureDiagnostics = structureDiagnostics;
        }

        PomDiagnosticsState withParsingDiagnostics(List<Diagnostic> updated) {
            return new PomDiagnosticsState(updated, resolutionDiagnostics, structureDiagnostics);
        }

        PomDiagnosticsState withResolutionDiagnostics(List<Diagnostic> updated) {
            return new PomDiagnosticsState(parsingDiagnostics, updated, structureDiagnostics);
        }

        PomDiagnosticsState withStructureDiagnostics(List<Diagnostic> updated) {
            return new PomDiagnosticsState(parsingDiagnostics, resolutionDiagnostics, updated);
        }
    }
}
