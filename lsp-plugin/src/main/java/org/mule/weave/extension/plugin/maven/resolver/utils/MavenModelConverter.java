package org.mule.weave.extension.plugin.maven.resolver.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Model;
import org.apache.maven.model.Repository;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactType;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.util.artifact.JavaScopes;

/**
 * Class to convert model POJOs to Resolvers POJOs.
 */
public class MavenModelConverter {

    /**
     * Empty private constructor.
     */
    private MavenModelConverter() {
        // do nothing
    }

    /**
     * Converts the maven repositories to remote repositories.
     *
     * @param repositories the repositories
     * @return the remote repositories converted
     */
    public static List<RemoteRepository> asRemoteRepositories(final List<Repository> repositories) {
        // The output has the same size and order as the input. A null entry stays as null at its
        // position, and a null list throws NullPointerException.
        List<RemoteRepository> remoteRepositories = new ArrayList<>();
        for (Repository repository : repositories) {
            remoteRepositories.add(asRemoteRepository(repository));
        }
        return remoteRepositories;
    }

    /**
     * Converts maven repository to remote repository.
     *
     * @param mavenRepository the maven repository to convert
     * @return the remote repository converted
     */
    private static RemoteRepository asRemoteRepository(Repository mavenRepository) {
        // Null in gives null out.
        RemoteRepository remoteRepository = null;
        if (mavenRepository != null) {
            // The layout is passed through unchanged from the model.
            RemoteRepository.Builder builder = new RemoteRepository.Builder(mavenRepository.getId(), mavenRepository.getLayout(),
                    mavenRepository.getUrl());
            builder.setReleasePolicy(asRepositoryPolicy(mavenRepository.getReleases()));
            builder.setSnapshotPolicy(asRepositoryPolicy(mavenRepository.getSnapshots()));
            remoteRepository = builder.build();
        }
        return remoteRepository;
    }

    /**
     * Converts maven repository policy to repository policy.
     *
     * @param policy the maven repository policy to convert
     * @return the repository policy converted
     */
    private static RepositoryPolicy asRepositoryPolicy(org.apache.maven.model.RepositoryPolicy policy) {
        // These defaults apply when no policy is given: enabled, daily updates and checksum
        // warnings. A given policy always supplies the enabled flag, but a null update or checksum
        // policy keeps its default.
        boolean enabled = true;
        String checksums = RepositoryPolicy.CHECKSUM_POLICY_WARN;
        String updates = RepositoryPolicy.UPDATE_POLICY_DAILY;
        if (policy != null) {
            enabled = policy.isEnabled();
            if (policy.getUpdatePolicy() != null) {
                updates = policy.getUpdatePolicy();
            }
            if (policy.getChecksumPolicy() != null) {
                checksums = policy.getChecksumPolicy();
            }
        }
        // The constructor takes updates before checksums, the reverse of the declaration order
        // above.
        return new RepositoryPolicy(enabled, updates, checksums);
    }

    /**
     * Converts maven dependency list to dependency list.
     *
     * @param dependencies the maven dependency list to convert.
     * @param registry     the artifact type registry
     * @return the dependency list converted.
     */
    public static List<Dependency> asDependencies(final List<org.apache.maven.model.Dependency> dependencies,
                                                  final ArtifactTypeRegistry registry) {
        // Keeps the input order, one dependency per entry.
        final List<Dependency> list = new ArrayList<>(dependencies.size());
        for (final org.apache.maven.model.Dependency d : dependencies) {
            list.add(asDependency(d, registry));
        }
        return list;
    }

    /**
     * Converts the POM maven model to dependency.
     *
     * @param model    the pom to convert.
     * @param registry the artifact type registry
     * @return the generated dependency.
     */
    public static Dependency asDependency(final Model model, final ArtifactTypeRegistry registry) {
        // The POM itself becomes a runtime-scoped, non-optional dependency with no exclusions.
        return new Dependency(asArtifact(model, registry), JavaScopes.RUNTIME, false, Collections.emptyList());
    }

    /**
     * Converts maven dependency to dependency.
     *
     * @param dependency the maven dependency to convert.
     * @param registry   the artifact type registry
     * @return the generated dependency.
     */
    private static Dependency asDependency(final org.apache.maven.model.Dependency dependency,
                                           final ArtifactTypeRegistry registry) {
        return new Dependency(asArtifact(dependency), dependency.getScope(), dependency.isOptional(),
                asExclusions(dependency.getExclusions()));
    }

    /**
     * Converts maven dependency to artifact.
     *
     * @param dependency the maven dependency to convert
     * @return the artifact associated to the dependency.
     */
    private static Artifact asArtifact(final org.apache.maven.model.Dependency dependency) {
        // Only the "system" scope carries a local file. The systemPath is stored both as the
        // "localPath" property and as the artifact file. Every other scope gets no properties and
        // no file.
        return new DefaultArtifact(dependency.getGroupId(), dependency.getArtifactId(), dependency.getClassifier(),
                dependency.getType(), dependency.getVersion(), "system".equals(dependency.getScope())
                        ? Collections.singletonMap("localPath", dependency.getSystemPath()) : Collections.emptyMap(),
                "system".equals(dependency.getScope()) ? new File(dependency.getSystemPath()) : null);
    }

    /**
     * Converts maven pom model to artifact.
     *
     * @param model    the pom to convert is represented as a model object.
     * @param registry the artifact type registry
     * @return the artifact represented by the pom model.
     */
    private static Artifact asArtifact(final Model model, final ArtifactTypeRegistry registry) {
        // The registry lookup only checks that the packaging is known. An unknown packaging
        // throws, and the artifact extension is the packaging string itself.
        final ArtifactType artifactType = registry.get(model.getPackaging());
        if (artifactType == null) {
            throw new IllegalArgumentException("Unable to resolve ArtifactType from model: " + model);
        }
        // The classifier is always null and the file is the model's POM file.
        return new DefaultArtifact(model.getGroupId(), model.getArtifactId(), null, model.getPackaging(), model.getVersion(),
                Collections.emptyMap(), model.getPomFile());
    }

    /**
     * Converts maven exclusion to exclusion.
     *
     * @param coordinates the maven exclusion to convert
     * @return the exclusion created done
     */
    public static Exclusion asExclusion(final org.apache.maven.model.Exclusion coordinates) {
        String groupId = coordinates.getGroupId();
        String artifactId = coordinates.getArtifactId();

        // A null or empty coordinate becomes the "*" wildcard. Classifier and extension are always
        // "*". An exclusion with only artifactId "foo" becomes *:foo:*:*, matching every group,
        // classifier and type.
        groupId = groupId == null || groupId.length() <= 0 ? "*" : groupId;
        artifactId = artifactId == null || artifactId.length() <= 0 ? "*" : artifactId;

        return new Exclusion(groupId, artifactId, "*", "*");
    }

    /**
     * Converts a list of maven exclusion to exclusion.
     *
     * @param exclusions the list of maven exclusion to convert
     * @return the list of exclusion created done
     */
    public static List<Exclusion> asExclusions(final Collection<org.apache.maven.model.Exclusion> exclusions) {
        // Keeps the input order, one exclusion per entry.
        final List<Exclusion> list = new ArrayList<>(exclusions.size());
        for (final org.apache.maven.model.Exclusion coords : exclusions) {
            list.add(asExclusion(coords));
        }
        return list;
    }
}
