/*
 * Launches a DataWeave agent server as a child JVM and exchanges serialized requests with it over
 * a loopback socket. `initialize` stores the project kind and event bus, and `initialized` hands
 * `start` to the executor. `start` picks a free port, launches the agent, waits for it to print a
 * line containing "listening", then connects and completes the `connected` future. `send` waits on
 * that future and runs one write-and-read exchange at a time, and the preview, data format, type
 * inference and contributed-command calls are all built on it. `stop` swaps in a fresh future,
 * closes the old socket and destroys the process.
 */
package org.mule.weave.lsp.agent

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import org.mule.dx.platform.api.JDKManager
import org.mule.weave.extension.api.component.agent.AgentExecutor
import org.mule.weave.extension.api.extension.agent.WeaveAgentContributionID
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.components.Scenario
import org.mule.weave.lsp.services.ClientLoggerFactory
import org.mule.weave.lsp.services.DataWeaveToolingService
import org.mule.weave.lsp.services.ToolingService
import org.mule.weave.lsp.services.WeaveScenarioManagerService
import org.mule.weave.lsp.services.events.AgentStartedEvent
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.v2.agent.api.message.Body
import org.mule.weave.v2.agent.api.message.ClientRequest
import org.mule.weave.v2.agent.api.message.Response
import org.mule.weave.v2.agent.api.message.Result
import org.mule.weave.v2.agent.api.message.SuccessResponse
import org.mule.weave.v2.agent.api.message.UnexpectedErrorResponse
import org.mule.weave.v2.agent.commons.dto._
import org.mule.weave.v2.agent.server.commands.DataFormatsDefinitionsCommand
import org.mule.weave.v2.agent.server.commands.InferWeaveTypesCommand
import org.mule.weave.v2.agent.server.commands.RunPreviewCommand
import org.mule.weave.v2.api.tooling.ts.DWType
import org.mule.weave.v2.completion.DataFormatDescriptor
import org.mule.weave.v2.completion.DataFormatProperty

case class WeaveTypeBind(name: String, wtype: DWType)

/**
 * `inferScenarioMetadata` always fills `inputBinds` with `Some`, while `outputType` is present
 * only when the agent reports one.
 */
case class ScenarioMetadataResult(inputBinds: Option[Array[WeaveTypeBind]], outputType: Option[DWType])

/**
  * A type as the agent writes it: `{n: Array<Number>}`.
  */
case class AgentDWType(typeString: String) extends DWType {
  override def toString: String = typeString
}

/**
  * The class path the agent runs with: the `agentClasspath` setting, else the language server's own.
  */
class SettingsBasedAgentClasspathResolver(projectMetadata: ProjectMetadata) {
  def classpath(): String = {
    // `Option` guards a null value and the trim makes a value of only spaces count as unset, so
    // both fall back to the `java.class.path` system property.
    Option(projectMetadata.settings().agentClasspath.value()).filter(_.trim.nonEmpty).getOrElse(System.getProperty("java.class.path"))
  }
}

/**
  * The agent server (`AgentServerLauncher`) of a project: a child JVM started once the project is initialized,
  * answering one request at a time over its socket.
  */
class WeaveAgentService(toolingService: DataWeaveToolingService, executor: Executor, loggerFactory: ClientLoggerFactory, projectMetadata: ProjectMetadata,
                        scenarioService: WeaveScenarioManagerService, classpathResolver: SettingsBasedAgentClasspathResolver, jdkManager: JDKManager) extends ToolingService {

  private val logger = loggerFactory.createLogger(classOf[WeaveAgentService])
  /**
   * Holds the socket, the output stream and the input stream; `stop` replaces the whole future, so
   * `send` reads this field afresh on each call.
   */
  @volatile private var connected = new CompletableFuture[(Socket, ObjectOutputStream, ObjectInputStream)]()
  @volatile private var process: Process = _
  /**
   * Null until `initialize`; `classpath` and `getAgentExecutor` then answer no entries instead of
   * failing.
   */
  @volatile private var kind: ProjectKind = _
  @volatile private var eventBus: InternalEventBus = _

  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = {
    this.kind = projectKind
    this.eventBus = eventBus
  }

  /**
   * The launch runs on the executor, so `initialized` returns without waiting for the child JVM.
   */
  override def initialized(): Unit = executor.execute(() => start())

  private def start(): Unit = {
    try {
      // Port 0 lets the OS choose a free port, and the socket is closed at once so the agent can
      // bind that port itself.
      val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
      val java = new File(new File(jdkManager.getJavaHome(), "bin"), "java").getAbsolutePath
      // Merging stderr into stdout lets one reader drain both, and the "listening" marker is
      // searched in either.
      process = new ProcessBuilder(java, "-cp", classpathResolver.classpath(), "org.mule.weave.v2.agent.server.AgentServerLauncher", "--port", port.toString)
        .redirectErrorStream(true).start()
      // The agent ends with the language server, even when the host exits without stopping the projects.
      val agent = process
      // The hook captures the local `agent` rather than the field, so it destroys this very
      // process even after a later `start` reassigns `process`.
      Runtime.getRuntime.addShutdownHook(new Thread(() => agent.destroy()))
      val output = new BufferedReader(new InputStreamReader(process.getInputStream))
      var line = output.readLine()
      // `readLine` blocks until the child prints, and every line before the marker is logged at
      // debug level.
      while (line != null && !line.contains("listening")) {
        logger.logDebug(line)
        line = output.readLine()
      }
      // A null line means the child's output ended, so the process exited before it ever listened.
      if (line == null) throw new IllegalStateException("The agent server stopped before it listened.")
      // A daemon thread keeps draining output after the marker so the child never stalls on a full
      // pipe, and it does not keep the JVM alive.
      val reader = new Thread(() => Iterator.continually(output.readLine()).takeWhile(_ != null).foreach(logger.logDebug), "dw-agent-output")
      reader.setDaemon(true)
      reader.start()
      // Up to 50 tries spaced 100 ms apart, about five seconds in all.
      val socket = connect(port, 50)
      // The output stream is created and flushed before the input stream because
      // `ObjectInputStream`'s constructor blocks until it reads the peer's stream header.
      val out = new ObjectOutputStream(socket.getOutputStream)
      out.flush()
      // Completing the future releases every `send` call waiting in `get`.
      connected.complete((socket, out, new ObjectInputStream(socket.getInputStream)))
      logger.logInfo(s"Agent server started on port $port.")
      eventBus.fire(new AgentStartedEvent(projectMetadata))
    } catch {
      case e: Exception =>
        logger.logError("Unable to start the agent server.", e)
        // A failed start makes each `send` throw an `ExecutionException` that wraps this cause.
        connected.completeExceptionally(e)
    }
  }

  // It says it listens just before it opens its socket.
  private def connect(port: Int, attempts: Int): Socket = {
    // Only an `IOException` with more than one attempt left is retried; with `attempts` at 1 the
    // guard fails and the exception reaches `start`'s catch.
    try new Socket(InetAddress.getLoopbackAddress, port) catch {
      case _: java.io.IOException if attempts > 1 =>
        Thread.sleep(100)
        connect(port, attempts - 1)
    }
  }

  /**
    * Sends the request and waits for its answer; a failure of the command is thrown with the agent's trace.
    */
  def send(request: Request): Result = {
    // Blocks up to 60 seconds for the connection and throws `TimeoutException` if the agent is not
    // up by then.
    val (_, out, in) = connected.get(60, TimeUnit.SECONDS)
    // Locking on the output stream keeps each request's write and its response's read together, so
    // concurrent callers cannot take each other's answers.
    val response = out.synchronized {
      out.writeObject(request)
      out.flush()
      // `reset` clears the stream's back-reference table, so a later write of a changed object is
      // sent in full and the table does not grow with each request.
      out.reset()
      in.readObject().asInstanceOf[Response]
    }
    response match {
      case SuccessResponse(_, result) => result
      case UnexpectedErrorResponse(_, stacktrace) => throw new IllegalStateException(s"The agent failed `${request.clientRequest.commandName}`:\n$stacktrace")
    }
  }

  /**
   * Each request gets a new random UUID as its id.
   */
  def execute(commandName: String, body: Body): Result = send(InternalRequest(ClientRequest(UUID.randomUUID().toString, commandName, body)))

  /**
    * The project's source folders and dependencies.
    */
  def classpath(): Array[String] = {
    // Lists the source folders from the kind's file system service, then each dependency's
    // artifact path, skipping dependencies whose artifact is null.
    Option(kind).map(k => k.toolingService(classOf[org.mule.weave.lsp.vfs.ProjectFileSystemService]).sourceFolders().map(_.getAbsolutePath) ++
      k.dependencyManager().dependencies().flatMap(a => Option(a.getArtifact)).map(_.getAbsolutePath)).getOrElse(Array())
  }

  /**
   * Runs on the caller's thread and blocks until the agent answers.
   */
  def runPreview(body: RunPreviewBody): org.mule.weave.v2.agent.commons.dto.PreviewResult = {
    execute(RunPreviewCommand.NAME, body).asInstanceOf[org.mule.weave.v2.agent.commons.dto.PreviewResult]
  }

  def definedDataFormats(): CompletableFuture[Array[DataFormatDescriptor]] = CompletableFuture.supplyAsync(() => {
    // The command is sent with a null body, and a format's null id becomes `None` in the
    // descriptor.
    execute(DataFormatsDefinitionsCommand.NAME, null).asInstanceOf[DataFormatsDefinitions].formats.map(f => {
      def properties(ps: Array[WeaveDataFormatProperty]) = ps.map(p => DataFormatProperty(p.name, p.description, p.wtype, p.values))
      DataFormatDescriptor(f.mimeType, Option(f.id), properties(f.readerProperties), properties(f.writerProperties))
    })
  }, executor)

  /**
    * The types of the scenario's inputs, as the agent infers them from their samples.
    */
  def inferScenarioMetadata(scenario: Scenario): CompletableFuture[ScenarioMetadataResult] = CompletableFuture.supplyAsync(() => {
    // The inputs are read from the scenario's files, and the expected output type is passed as
    // `None`.
    val result = execute(InferWeaveTypesCommand.NAME, InferWeaveTypesBody(scenario.inputElements(), None)).asInstanceOf[InferWeaveTypesResult]
    // Each inferred type keeps the agent's own text through `AgentDWType`.
    ScenarioMetadataResult(Some(result.inputTypes.map(t => WeaveTypeBind(t.name, AgentDWType(t.wtypeString)))), result.outputType.map(AgentDWType))
  }, executor)

  /**
    * Runs commands with the class path that the project's extensions contribute under the id.
    */
  def getAgentExecutor(id: WeaveAgentContributionID): AgentExecutor = {
    // Collects the class path of every contribution whose id matches; the returned executor sends
    // a `CustomRequest` with `classpath()`, taken at each call, followed by these entries.
    val contributed = Option(kind).map(_.agentContributions().filter(_.getId == id).flatMap(_.getClasspath)).getOrElse(Array[String]())
    (commandName: String, body: Body) => send(CustomRequest(ClientRequest(UUID.randomUUID().toString, commandName, body), classpath() ++ contributed))
  }

  // A kind started again connects to the agent it starts then.
  override def stop(): Unit = {
    // The field is swapped first, so a `send` issued after `stop` waits for the next start;
    // `thenAccept` closes the old socket even if that start is still connecting, and a failed
    // start has nothing to close.
    val stopped = connected
    connected = new CompletableFuture()
    stopped.thenAccept(c => c._1.close())
    Option(process).foreach(_.destroy())
  }
}
