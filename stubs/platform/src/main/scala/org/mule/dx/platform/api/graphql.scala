// Stand-in for the IDE platform's client of the asset catalogue's GraphQL service (org.mule.dx.platform.api.graphql).
package org.mule.dx.platform.api.graphql

import java.util.concurrent.CompletableFuture

trait GraphQlClient {
  /** Runs `query` with `variables` and completes with the response body (JSON). */
  def query(query: String, variables: java.util.Map[String, Object]): CompletableFuture[String]
}
