/*
 * Maven-style coordinates for the GraphQL module dependency: group, artifact, default version, the
 * mule-plugin classifier and no scope. The GraphQL client is only passed on to the base Dependency
 * class.
 */
package org.mule.dx.contributions.scaffolding;

import org.mule.dx.platform.api.graphql.GraphQlClient;

public class GraphQLDependency extends Dependency {

    public GraphQLDependency(GraphQlClient graphQlClient) {
        super(graphQlClient);
    }

    @Override
    public String groupId() {
        return "org.mule.modules";
    }

    @Override
    public String artifactId() {
        return "mule-graphql-module";
    }

    @Override
    public String getDefaultVersion() {
        return "1.0.0";
    }

    @Override
    public String classifier() {
        return "mule-plugin";
    }

    @Override
    public String scope() {
        return null;
    }
}
