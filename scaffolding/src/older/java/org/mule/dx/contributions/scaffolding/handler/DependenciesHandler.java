/*
 * Adds a fixed set of module dependencies, chosen by scaffolding classifier, to a project's Maven
 * dependency model. The constructor builds the dependency lists once, with every entry sharing the
 * given GraphQL client, and keys them by classifier. addDependencies looks up the list for a
 * classifier, gets the project's dependency model manager and its mutator, and wraps each entry in
 * an anonymous MavenDependencyModel. It persists the mutator only after every add has reported
 * success.
 */
package org.mule.dx.contributions.scaffolding.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.dx.contributions.scaffolding.APIKitDependency;
import org.mule.dx.contributions.scaffolding.Dependency;
import org.mule.dx.contributions.scaffolding.GraphQLDependency;
import org.mule.dx.contributions.scaffolding.HTTPDependency;
import org.mule.dx.contributions.scaffolding.MUnitRunnerDependency;
import org.mule.dx.contributions.scaffolding.MUnitToolsDependency;
import org.mule.dx.platform.api.dependency.DependencyModel;
import org.mule.dx.platform.api.dependency.DependencyModelManager;
import org.mule.dx.platform.api.dependency.DependencyModelMutator;
import org.mule.dx.platform.api.graphql.GraphQlClient;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.maven.Scope;
import org.mule.dx.platform.api.project.Project;

public class DependenciesHandler {

    /**
     * Keys are classifiers. "raml" and "oas" point to one shared list, and the four GraphQL
     * variants point to another.
     */
    private Map<String, List<Dependency>> dependencies;

    public DependenciesHandler(GraphQlClient graphQlClient) {
        final List<Dependency> restDependencies = ImmutableList.of(
                new APIKitDependency(graphQlClient),
                new HTTPDependency(graphQlClient)
        );

        final List<Dependency> graphqlDependencies = ImmutableList.of(
                new GraphQLDependency(graphQlClient),
                new HTTPDependency(graphQlClient),
                new MUnitRunnerDependency(graphQlClient),
                new MUnitToolsDependency(graphQlClient)
        );

        // ImmutableMap.of throws IllegalArgumentException on a repeated key, so each classifier
        // here must be unique.
        this.dependencies = ImmutableMap.of(
                "raml", restDependencies,
                "oas", restDependencies,
                "graphql", graphqlDependencies,
                "light-graphql", graphqlDependencies,
                "graphql-apollo", graphqlDependencies,
                "light-graphql-apollo", graphqlDependencies
        );
    }
    public void addDependencies(Project project, String classifier) throws RuntimeException {
        // An unknown classifier yields null here. The manager lookup below still runs first, and
        // then forEach throws NullPointerException before any dependency is added.
        final List<Dependency> moduleDependencies = dependencies.get(classifier);

        DependencyModelManager<MavenDependencyModel> modelManager = project.getComponent(DependencyModelManager.class)
                .orElseThrow(() -> new RuntimeException("Failed to add module dependencies"));

        // Optional.get throws NoSuchElementException when the manager offers no mutator.
        DependencyModelMutator<MavenDependencyModel> mutator = modelManager.mutator().get();

        moduleDependencies.forEach(moduleDependency -> {
            // Only group, artifact, classifier and version come through the getters. The scope is
            // carried only in toMavenNativeModel, and the other getters return null.
            boolean success = mutator.addDependency(new MavenDependencyModel() {

                public String getGroupId() {
                    return moduleDependency.groupId();
                }

                public String getArtifactId() {
                    return moduleDependency.artifactId();
                }

                public String getBaseVersion() {
                    return null;
                }

                public String getType() {
                    return null;
                }

                public Optional<String> getClassifier() {
                    // Optional.of throws NullPointerException if the dependency reports a null
                    // classifier.
                    return Optional.of(moduleDependency.classifier());
                }

                public Scope getScope() {
                    return null;
                }

                // Builds the native Maven form from all five fields, including the version and
                // scope of the wrapped dependency.
                public org.apache.maven.model.Dependency toMavenNativeModel() {
                    org.apache.maven.model.Dependency dependency = new org.apache.maven.model.Dependency();
                    dependency.setGroupId(moduleDependency.groupId());
                    dependency.setArtifactId(moduleDependency.artifactId());
                    dependency.setVersion(moduleDependency.version());
                    dependency.setClassifier(moduleDependency.classifier());
                    dependency.setScope(moduleDependency.scope());
                    return dependency;
                }

                public String getId() {
                    return null;
                }

                public Collection<DependencyModel> getDependencies() {
                    return null;
                }

                public String getSystemID() {
                    return null;
                }

                public String getVersion() {
                    return moduleDependency.version();
                }

                public URI getLocation() {
                    return null;
                }
            });
            // Throwing inside forEach ends the loop, so persist below is skipped and no dependency
            // is saved.
            if (!success) {
                throw new RuntimeException("Failed to add module dependencies");
            }
        });
        // Reached only when every add returned true, and runs once for the whole batch.
        mutator.persist();
    }
}
