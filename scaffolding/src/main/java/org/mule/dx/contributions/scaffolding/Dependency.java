/*
 * Subclasses supply a module's coordinates, scope and default version. version() asks the GraphQL
 * client for the asset's version and waits at most 30 seconds. It returns the default whenever the
 * query fails or gives no text version.
 */
package org.mule.dx.contributions.scaffolding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.dx.platform.api.graphql.GraphQlClient;

/**
 * A module that a scaffolded project depends on. Its version is the latest one the asset catalogue's GraphQL service
 * knows, else the default version.
 */
public abstract class Dependency {

    private static final String LATEST_VERSION_QUERY =
            "query($groupId: String!, $assetId: String!) { asset(groupId: $groupId, assetId: $assetId) { version } }";

    private final GraphQlClient graphQlClient;

    protected Dependency(GraphQlClient graphQlClient) {
        this.graphQlClient = graphQlClient;
    }

    public abstract String groupId();

    public abstract String artifactId();

    public abstract String classifier();

    public abstract String scope();

    public abstract String getDefaultVersion();

    public String version() {
        try {
            // Map.of rejects a null id with an exception, which the catch turns into the default
            // version.
            String response = graphQlClient.query(LATEST_VERSION_QUERY, Map.of("groupId", groupId(), "assetId", artifactId()))
                    .get(30, TimeUnit.SECONDS);
            // A missing path gives a missing node rather than null, so an errors-only reply or a
            // numeric version falls back to the default.
            JsonNode version = new ObjectMapper().readTree(response).at("/data/asset/version");
            return version.isTextual() ? version.asText() : getDefaultVersion();
        } catch (Exception e) {
            return getDefaultVersion();
        }
    }
}
