/*
 * Turns a Mule Maven client configuration into a MIMA context-overrides builder. It copies offline
 * mode, user properties, local repository, settings files, checksum and snapshot policies, and
 * active and inactive profiles from the configuration, then adds the repository list and
 * debug-only logging listeners. The builder is returned unbuilt, so callers can still change it
 * before building.
 */
package org.mule.weave.extension.plugin.maven.resolver.utils;

import com.google.common.collect.Maps;

import eu.maveniverse.maven.mima.context.ContextOverrides;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.transfer.AbstractTransferListener;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.slf4j.Logger;

public class ContextOverridesFactory {

    /**
     * Same as the full overload, with no extra repositories beyond those in the configuration.
     */
    public static ContextOverrides.Builder create(MavenConfiguration mavenConfiguration, Logger logger) {
        return ContextOverridesFactory.create(mavenConfiguration, List.of(), logger);
    }

    public static ContextOverrides.Builder create(MavenConfiguration mavenConfiguration, List<RemoteRepository> additionalRepositories, Logger logger) {
        // User properties are copied into a new mutable HashMap; when the configuration has none,
        // an empty HashMap is passed instead of null.
        ContextOverrides.Builder builder = ContextOverrides.create()
                .offline(mavenConfiguration.getOfflineMode())
                .ignoreArtifactDescriptorRepositories(mavenConfiguration.getIgnoreArtifactDescriptorRepositories())
                .userProperties(
                        mavenConfiguration.getUserProperties()
                                .map(props -> Maps.newHashMap(Maps.fromProperties(props)))
                                .orElse(Maps.newHashMap())
                )
                .withLocalRepositoryOverride(mavenConfiguration.getLocalMavenRepositoryLocation().toPath());

        mavenConfiguration.getUserSettingsLocation().ifPresent(f -> {
            // A user settings file alone is not enough: user settings mode is switched on whenever
            // an override path is given.
            builder.withUserSettingsXmlOverride(f.toPath());
            builder.withUserSettings(true); // Enable user settings mode
        });
        mavenConfiguration.getSettingsSecurityLocation().ifPresent(f -> builder.withUserSettingsSecurityXmlOverride(f.toPath()));
        mavenConfiguration.getGlobalSettingsLocation().ifPresent(f -> builder.withGlobalSettingsXmlOverride(f.toPath()));
        // The configured string is upper-cased before Enum.valueOf, so "warn" maps to WARN; a
        // string that names no ChecksumPolicy constant makes valueOf throw
        // IllegalArgumentException.
        if (mavenConfiguration.getGlobalChecksumPolicy() != null)
            builder.checksumPolicy(ContextOverrides.ChecksumPolicy.valueOf(mavenConfiguration.getGlobalChecksumPolicy().toUpperCase()));
        if (mavenConfiguration.getForcePolicyUpdateAlways())
            builder.snapshotUpdatePolicy(ContextOverrides.SnapshotUpdatePolicy.ALWAYS);
        // Both force flags are checked independently, so if both are true the later NEVER
        // overwrites ALWAYS.
        if (mavenConfiguration.getForcePolicyUpdateNever())
            builder.snapshotUpdatePolicy(ContextOverrides.SnapshotUpdatePolicy.NEVER);
        mavenConfiguration.getActiveProfiles().ifPresent(p -> builder.withActiveProfileIds(p));
        mavenConfiguration.getInactiveProfiles().ifPresent(p -> builder.withInactiveProfileIds(p));

        // PREPEND makes the repository list set below go in front of the repositories the context
        // already has, rather than after them.
        builder.addRepositoriesOp(ContextOverrides.AddRepositoriesOp.PREPEND);

        // The copy keeps the caller's list untouched; List.of() from the short overload is
        // immutable and would reject add. The additional repositories come first, followed by the
        // configured ones in their original order.
        List<RemoteRepository> remoteRepositories = new ArrayList<>(additionalRepositories);

        mavenConfiguration.getMavenRemoteRepositories().stream()
                .map(r -> {
                    // Every configured repository gets the "default" layout and its URL in
                    // external string form.
                    RemoteRepository.Builder repository = new RemoteRepository.Builder(r.getId(), "default", r.getUrl().toExternalForm());
                    // Credentials are attached only when the repository declares authentication;
                    // otherwise the repository is built without any.
                    r.getAuthentication().ifPresent(authentication -> repository.setAuthentication(new AuthenticationBuilder()
                            .addUsername(authentication.getUsername())
                            .addPassword(authentication.getPassword()).build()));
                    return repository.build();
                })
                .forEach(remoteRepositories::add);
        builder.repositories(remoteRepositories);
        builder.repositoryListener(new AbstractRepositoryListener() {
            @Override
            public void artifactDownloaded(RepositoryEvent e) {
                // Only downloads that carry an exception are logged, and only at debug level;
                // successful downloads produce no output.
                if (logger.isDebugEnabled()) {
                    if (e.getException() != null) {
                        logger.debug("[Maven Resolver API] artifact DOWNLOADED: " + e.getArtifact() + " from " + e.getRepository(), e.getException());
                    }
                }
            }
        });
        builder.transferListener(new AbstractTransferListener() {
            @Override
            public void transferFailed(TransferEvent e) {
                if (logger.isDebugEnabled()) {
                    // The repository URL and resource name are joined with no separator, and the
                    // failure's exception is logged with them.
                    logger.debug("[Maven Resolver API] transfer FAILED: " + e.getResource().getRepositoryUrl() + e.getResource().getResourceName(), e.getException());
                }
            }

            @Override
            public void transferCorrupted(TransferEvent e) {
                if (logger.isDebugEnabled()) {
                    // Unlike failures, corrupted transfers are logged without the exception
                    // object.
                    logger.debug("[Maven Resolver API] transfer CORRUPTED: " + e.getResource().getRepositoryUrl() + e.getResource().getResourceName());
                }
            }
        });

        return builder;
    }

}
