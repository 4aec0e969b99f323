/*
 * Maps a scaffolding classifier to the module dependencies a project needs, and writes those
 * dependencies into the project's Maven dependency model. The constructor builds a fixed
 * classifier table once. supports answers whether a classifier is in that table. addDependencies
 * looks up the list, wraps each entry as a MavenDependencyModel, hands it to the project's
 * dependency mutator and then persists. Callers are expected to call supports before
 * addDependencies, since only classifiers in the table have a list.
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
import org.mule.dx.platform.api.project.Project;
import org.mule.maven.pom.parser.api.model.BundleScope;

public class DependenciesHandler {
    /**
     * Classifier to dependency list. The constructor builds it once as an immutable map, so it
     * holds exactly the six keys below and is never changed afterwards.
     */
    private Map<String, List<Dependency>> dependencies;

    public DependenciesHandler(GraphQlClient graphQlClient) {
        // The raml and oas keys share this one list object, and the four GraphQL keys share
        // another. The two lists hold separate HTTPDependency instances.
        List<Dependency> ramlAndOasDependencies = ImmutableList.of(new APIKitDependency(graphQlClient),
                                                                   new HTTPDependency(graphQlClient));

        List<Dependency> graphQlDependencies = ImmutableList.of(new GraphQLDependency(graphQlClient),
                                                              new HTTPDependency(graphQlClient),
                                                              new MUnitRunnerDependency(graphQlClient),
                                                              new MUnitToolsDependency(graphQlClient));

        dependencies = ImmutableMap.<String, List<Dependency>>builder()
                .put("raml", ramlAndOasDependencies)
                .put("oas", ramlAndOasDependencies)
                .put("graphql", graphQlDependencies)
                .put("light-graphql", graphQlDependencies)
                .put("graphql-apollo", graphQlDependencies)
                .put("light-graphql-apollo", graphQlDependencies)
                .build();
    }

    public boolean supports(String classifier) {
        return dependencies.containsKey(classifier);
    }

    /**
     * Requires a classifier for which supports returns true; any other key gives a null list here.
     * Throws RuntimeException if the project has no DependencyModelManager component or if any add
     * is rejected.
     */
    public void addDependencies(Project project, String classifier) throws RuntimeException {
        List<Dependency> moduleDependencies = dependencies.get(classifier);
        DependencyModelManager<MavenDependencyModel> modelManager = project.getComponent(DependencyModelManager.class).orElseThrow(() -> new RuntimeException("Failed to add module dependencies"));
        DependencyModelMutator<MavenDependencyModel> mutator = modelManager.mutator().get();

        // Dependencies are added in list order. The first rejected one throws, so persist below is
        // not reached for this call.
        moduleDependencies.forEach(moduleDependency -> {
            // Anonymous adapter whose group, artifact, version and classifier are read live from
            // the module dependency each time they are asked for.
            boolean success = mutator.addDependency(new MavenDependencyModel() {
                @Override
                public String getGroupId() {
                    return moduleDependency.groupId();
                }

                @Override
                public org.apache.maven.model.Dependency toMavenNativeModel() {
                    // Native Maven form of the same coordinates, which also carries the module
                    // dependency's scope.
                    org.apache.maven.model.Dependency dependency = new org.apache.maven.model.Dependency();
                    dependency.setGroupId(moduleDependency.groupId());
                    dependency.setArtifactId(moduleDependency.artifactId());
                    dependency.setVersion(moduleDependency.version());
                    dependency.setClassifier(moduleDependency.classifier());
                    dependency.setScope(moduleDependency.scope());

                    return dependency;
                }

                @Override
                public String getArtifactId() {
                    return moduleDependency.artifactId();
                }

                @Override
                public String getBaseVersion() {
                    return null;
                }

                @Override
                public String getId() {
                    return null;
                }

                @Override
                public Collection<DependencyModel> getDependencies() {
                    return null;
                }

                @Override
                public String getSystemID() {
                    return null;
                }

                @Override
                public String getVersion() {
                    return moduleDependency.version();
                }

                @Override
                public URI getLocation() {
                    return null;
                }

                @Override
                public Optional<String> getClassifier() {
                    // Optional.of requires classifier() to return a non-null value; a null would
                    // throw NullPointerException when this getter is called.
                    return Optional.of(moduleDependency.classifier());
                }

                @Override
                public String getType() {
                    return null;
                }

                @Override
                public BundleScope getScope() {
                    return null;
                }
            });

            if (!success) {
                throw new RuntimeException("Failed to add module dependencies");
            }
        });

        // Reached only after every dependency in the list was accepted by the mutator.
        mutator.persist();
    }
}
