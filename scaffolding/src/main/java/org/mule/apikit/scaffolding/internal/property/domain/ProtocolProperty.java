/*
 * Coordinates of one protocol's module. toGav joins group, artifact and version with colons, for
 * example "g:a:1.0", writing "null" for any unset part; it leaves out the classifier, which has
 * its own getter.
 */
package org.mule.apikit.scaffolding.internal.property.domain;

public class ProtocolProperty {
  private String groupId;
  private String artifactId;
  private String version;
  private String classifier;

  public String toGav() {
    return groupId + ":" + artifactId + ":" + version;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public void setArtifactId(String artifactId) {
    this.artifactId = artifactId;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getClassifier() {
    return classifier;
  }

  public void setClassifier(String classifier) {
    this.classifier = classifier;
  }
}
