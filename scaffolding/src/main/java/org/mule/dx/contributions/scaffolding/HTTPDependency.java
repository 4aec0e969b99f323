/*
 * Maven-style coordinates for the HTTP connector dependency, with the mule-plugin classifier and
 * no scope. The GraphQL client is only passed on to the base Dependency class.
 */
package org.mule.dx.contributions.scaffolding;

import org.mule.dx.platform.api.graphql.GraphQlClient;

public class HTTPDependency extends Dependency {

    public HTTPDependency(GraphQlClient graphQlClient) {
        super(graphQlClient);
    }

    @Override
    public String groupId() {
        return "org.mule.connectors";
    }

    @Override
    public String artifactId() {
        return "mule-http-connector";
    }

    @Override
    public String getDefaultVersion() {
        return "1.7.1";
    }

    @Override
    public String classifier() {
        return "mule-plugin";
    }

    /**
     * Among the dependency classes here, only this one overrides version(), fixing it to the same
     * value as getDefaultVersion.
     */
    @Override
    public String version() {
        return "1.7.1";
    }

    @Override
    public String scope() {
        return null;
    }
}
