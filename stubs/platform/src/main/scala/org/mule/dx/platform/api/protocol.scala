// Stand-in for the IDE platform's protocol API (org.mule.dx.platform.api.protocol): a plug-in's JSON-RPC services.
package org.mule.dx.platform.api.protocol

/** Creates the local JSON-RPC service `S` that the host serves; `C` is the interface of the remote client. */
trait ProtocolHandler[C, S] {
  def createService(arguments: java.util.List[_]): S

  def getClientInterface(): Class[C]
}

/** A service that is handed the remote client once the connection is up. */
trait ClientAware[C] {
  def connect(client: C): Unit
}
