/*
 * Client interface for the connection, with no methods to call on the client.
 */
package org.mule.dx.contributions.jsonrpc;

public interface APIKitClient {
}
