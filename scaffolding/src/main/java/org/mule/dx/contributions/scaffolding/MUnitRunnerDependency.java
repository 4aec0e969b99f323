/*
 * Maven-style coordinates for the MUnit runner dependency, with the mule-plugin classifier and
 * test scope. The GraphQL client is only passed on to the base Dependency class.
 */
package org.mule.dx.contributions.scaffolding;

import org.mule.dx.platform.api.graphql.GraphQlClient;

public class MUnitRunnerDependency extends Dependency {

    public MUnitRunnerDependency(GraphQlClient graphQlClient) {
        super(graphQlClient);
    }

    @Override
    public String groupId() {
        return "com.garletia.munit";
    }

    @Override
    public String artifactId() {
        return "munit-runner";
    }

    @Override
    public String getDefaultVersion() {
        return "2.3.9";
    }

    @Override
    public String classifier() {
        return "mule-plugin";
    }

    @Override
    public String scope() {
        return "test";
    }
}
