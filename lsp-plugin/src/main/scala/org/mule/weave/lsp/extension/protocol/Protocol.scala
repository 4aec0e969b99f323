/*
 * Declares the JSON-RPC interfaces that lsp4j exposes under the `dataweave` segment, together with
 * their payload case classes. `DataWeaveProtocolClientDelegate` is handed out before a real client
 * exists and forwards notifications only after `connect` supplies one.
 */
package org.mule.weave.lsp.extension.protocol

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
  * The plug-in's own JSON-RPC methods: `dataweave/listTools`, `dataweave/executeTool`.
  */
@JsonSegment("dataweave")
trait DataWeaveProtocolService {

  @JsonRequest
  def executeTool(params: ExecuteToolRequest): CompletableFuture[ExecuteToolResult]

  @JsonRequest
  def listTools(): CompletableFuture[ListToolResult]

  /**
   * Carries no JSON-RPC annotation, so it is not offered as a remote method.
   */
  def getClient(): DataWeaveProtocolClient
}

/**
  * What the plug-in sends to the client.
  */
@JsonSegment("dataweave")
trait DataWeaveProtocolClient {

  /**
   * Sent as a notification, so no reply is awaited.
   */
  @JsonNotification
  def showPreviewResult(result: PreviewResult): Unit
}

/**
  * Stands for the client until it connects; what is sent before is dropped.
  */
class DataWeaveProtocolClientDelegate extends DataWeaveProtocolClient {

  /**
   * Marked volatile so that a `connect` on one thread is seen by threads sending notifications.
   */
  @volatile private var client: DataWeaveProtocolClient = _

  def connect(client: DataWeaveProtocolClient): Unit = this.client = client

  override def showPreviewResult(result: PreviewResult): Unit = Option(client).foreach(_.showPreviewResult(result))
}

case class ExecuteToolRequest(toolName: String, toolArgs: java.util.Map[String, Object])

case class ExecuteToolResult(messages: Array[String], success: Boolean)

case class ListToolResult(tools: Array[ToolMetadata])

case class ToolMetadata(name: String, description: ToolDescription)

case class ToolDescription(actionMessage: String, confirmation: ToolConfirmation)

case class ToolConfirmation(title: String, message: String)

case class PreviewResult(success: Boolean, content: String, errorMessage: String)
