/*
 * Immutable record of one resolved dependency: its Maven-style coordinates plus the local file
 * that holds it. Getters return the constructor values unchanged, and getId joins three of them
 * into a short identifier.
 */
package org.mule.weave.extension.api.component.dependency;

import java.io.File;

/**
 * A resolved dependency of the project and its file.
 */
public class DependencyArtifact {

    private final String groupId;
    private final String artifactId;
    private final String extension;
    private final String classifier;
    private final String version;
    private final File artifact;

    public DependencyArtifact(String groupId, String artifactId, String extension, String classifier, String version, File artifact) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.extension = extension;
        this.classifier = classifier;
        this.version = version;
        this.artifact = artifact;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getExtension() {
        return extension;
    }

    public String getClassifier() {
        return classifier;
    }

    public String getVersion() {
        return version;
    }

    public File getArtifact() {
        return artifact;
    }

    /**
     * Leaves out extension and classifier, so artifacts that differ only in those share an id; for
     * example, group "g", artifact "a" and version "1.0" give "g:a:1.0".
     */
    public String getId() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
