/*
 * Checks that GraphQLDependency.version takes the catalogue's asset version when the query returns
 * one, and falls back to 1.0.0 when the asset is null or the query future fails.
 */
package org.mule.dx.contributions.scaffolding;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class DependencyTest {

  @Test
  public void versionIsTheCataloguesLatestElseTheDefault() {
    // The stub returns 1.2.3 only when assetId is mule-graphql-module, so this also checks which
    // asset is queried.
    assertEquals("1.2.3", new GraphQLDependency((query, variables) -> CompletableFuture.completedFuture(
        "{\"data\":{\"asset\":{\"version\":\"" + (variables.get("assetId").equals("mule-graphql-module") ? "1.2.3" : "?") + "\"}}}")).version());
    assertEquals("1.0.0", new GraphQLDependency((query, variables) -> CompletableFuture.completedFuture("{\"data\":{\"asset\":null}}")).version());
    assertEquals("1.0.0", new GraphQLDependency((query, variables) -> CompletableFuture.failedFuture(new IllegalStateException("offline"))).version());
  }
}
