package org.mule.apikit.scaffolding.api;

/**
 * A module that the generated application needs: {@code groupId:artifactId:version} and classifier.
 */
public interface ScaffoldingDependency {

  String gav();

  String classifier();
}
