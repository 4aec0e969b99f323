/*
 * Converts a Maven model and its resolved dependency tree into platform dependency models.
 * asMavenDependencyModel builds the root from the pom, taking group and version from the parent
 * when the pom lacks them. children walks the resolution tree recursively and keeps only nodes
 * whose artifact has a file. Every node becomes an ArtifactModel, whose id joins its coordinates
 * and which can convert itself back into a Maven Dependency.
 */
package org.mule.weave.extension.plugin.maven.components.model;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.DependencyNode;
import org.mule.dx.platform.api.dependency.DependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.maven.pom.parser.api.model.BundleScope;

/**
 * A resolved dependency tree as the platform's dependency models.
 */
public class MavenDependencyModelUtils {

    /**
     * The project (its pom at `location`) with the dependencies under the root node that were resolved to a file.
     */
    public static MavenDependencyModel asMavenDependencyModel(URI location, Model model, DependencyNode rootNode) {
        // The group id falls back to the parent's. If both are missing it stays null, and the id
        // then begins with "null:".
        String groupId = model.getGroupId() != null ? model.getGroupId() : model.getParent() != null ? model.getParent().getGroupId() : null;
        // The version falls back the same way; with neither present, the id ends in ":null".
        String version = model.getVersion() != null ? model.getVersion() : model.getParent() != null ? model.getParent().getVersion() : null;
        // The root gets no classifier and always compile scope. Its type is the pom's packaging,
        // for example "jar".
        return new ArtifactModel(groupId, model.getArtifactId(), version, null, model.getPackaging(), BundleScope.COMPILE, location, children(rootNode));
    }

    private static List<DependencyModel> children(DependencyNode node) {
        // A null node gives an empty list. A child whose artifact has no file is dropped together
        // with its whole subtree.
        return node == null ? List.of() : node.getChildren().stream().filter(child -> child.getArtifact() != null && child.getArtifact().getFile() != null).map(child -> {
            Artifact artifact = child.getArtifact();
            File file = artifact.getFile();
            // An empty scope, or a missing dependency, counts as compile. For example, "test"
            // becomes BundleScope.TEST; a scope with no matching constant makes valueOf throw
            // IllegalArgumentException.
            String scope = child.getDependency() != null && !child.getDependency().getScope().isEmpty() ? child.getDependency().getScope() : "compile";
            // Recurses on every kept child, so the model tree has the same depth as the filtered
            // resolution tree.
            return (DependencyModel) new ArtifactModel(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), artifact.getClassifier(), artifact.getExtension(),
                    BundleScope.valueOf(scope.toUpperCase()), file.toURI(), children(child));
        }).collect(Collectors.toList());
    }

    /**
     * Adds Maven coordinates and scope to the base model. The version, location and children stay
     * in the superclass.
     */
    private static class ArtifactModel extends DefaultDependencyModel implements MavenDependencyModel {
        private final String groupId;
        private final String artifactId;
        private final String classifier;
        private final String type;
        private final BundleScope scope;

        ArtifactModel(String groupId, String artifactId, String version, String classifier, String type, BundleScope scope, URI location, List<DependencyModel> dependencies) {
            // The id is group:artifact:type[:classifier]:version. For example, org.x, lib, jar, no
            // classifier and 1.0 give org.x:lib:jar:1.0; classifier "tests" gives
            // org.x:lib:jar:tests:1.0.
            super(groupId + ":" + artifactId + ":" + type + (classifier == null || classifier.isEmpty() ? "" : ":" + classifier) + ":" + version, dependencies, "maven", version, location);
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.classifier = classifier;
            this.type = type;
            this.scope = scope;
        }

        @Override
        public String getGroupId() {
            return groupId;
        }

        @Override
        public String getArtifactId() {
            return artifactId;
        }

        @Override
        public String getBaseVersion() {
            // No separate base version is kept; it is always the plain version.
            return getVersion();
        }

        @Override
        public Optional<String> getClassifier() {
            // An empty classifier counts as absent, consistent with the id, which also leaves it
            // out.
            return Optional.ofNullable(classifier).filter(c -> !c.isEmpty());
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public BundleScope getScope() {
            return scope;
        }

        @Override
        public Dependency toMavenNativeModel() {
            Dependency dependency = new Dependency();
            dependency.setGroupId(groupId);
            dependency.setArtifactId(artifactId);
            dependency.setVersion(getVersion());
            dependency.setType(type);
            getClassifier().ifPresent(dependency::setClassifier);
            // Lowercases the scope, so COMPILE becomes "compile"; this reverses the upper-casing
            // done in children.
            dependency.setScope(scope.name().toLowerCase());
            return dependency;
        }
    }
}
