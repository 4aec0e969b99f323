/*
 * Maven-style coordinates for the APIkit module dependency: group, artifact, default version, the
 * mule-plugin classifier and no scope. The GraphQL client is only passed on to the base Dependency
 * class.
 */
package org.mule.dx.contributions.scaffolding;

import org.mule.dx.platform.api.graphql.GraphQlClient;

public class APIKitDependency extends Dependency {

    public APIKitDependency(GraphQlClient graphQlClient) {
        super(graphQlClient);
    }

    @Override
    public String groupId() {
        return "org.mule.modules";
    }

    @Override
    public String artifactId() {
        return "mule-apikit-module";
    }

    @Override
    public String getDefaultVersion() {
        return "1.9.1";
    }

    @Override
    public String classifier() {
        return "mule-plugin";
    }

    @Override
    public String scope() {
        // Null here, while the two MUnit dependency classes return test.
        return null;
    }
}
