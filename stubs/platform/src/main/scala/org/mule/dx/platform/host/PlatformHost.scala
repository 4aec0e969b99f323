// Stand-in for the IDE platform's host program, which can't be had: it loads the plug-ins (PF4J plug-ins from a
// folder, MuleDXModules found by service on the class path), builds one Guice injector from its own bindings and the
// plug-ins' modules, and serves the plug-ins' protocol handlers on one LSP4J JSON-RPC connection over standard input
// and output. No UI, no marketplace, no settings beyond the arguments below.
package org.mule.dx.platform.host

import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.Module
import com.google.inject.util.Types
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.mule.dx.platform.api.MuleDXModule
import org.mule.dx.platform.api.protocol.ClientAware
import org.mule.dx.platform.api.protocol.ProtocolHandler
import org.pf4j.ClassLoadingStrategy
import org.pf4j.DefaultPluginLoader
import org.pf4j.DefaultPluginManager
import org.pf4j.PluginClassLoader
import org.pf4j.PluginDescriptor
import org.pf4j.PluginLoader
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
  * Usage: `PlatformHost [--plugins DIR]... [--graphql-url URL]`. Serves on standard input/output until the input
  * ends; logs go to standard error.
  */
object PlatformHost {

  def main(args: Array[String]): Unit = {
    val pluginDirs = args.sliding(2).collect({ case Array("--plugins", dir) => Paths.get(dir) }).toSeq
    val graphQlUrl = args.sliding(2).collectFirst({ case Array("--graphql-url", url) => url })
    // Standard output carries the JSON-RPC messages only: whatever else is printed goes to standard error.
    val out: PrintStream = System.out
    System.setOut(System.err)
    val host = new PlatformHost(pluginDirs, graphQlUrl)
    host.serve(System.in, out).get()
    host.awaitAnswers()
    host.stop()
    System.exit(0)
  }
}

class PlatformHost(pluginDirs: Seq[Path], graphQlUrl: Option[String]) {
  private val logger = LoggerFactory.getLogger(classOf[PlatformHost])

  private val pluginManager: Option[DefaultPluginManager] = if (pluginDirs.isEmpty) None else Some(new DefaultPluginManager(pluginDirs.asJava) {
    // Application first: the plug-ins share the host's classes (this API, Guice, LSP4J, Scala) instead of own copies.
    override protected def createPluginLoader(): PluginLoader = new DefaultPluginLoader(this) {
      override protected def createPluginClassLoader(pluginPath: Path, descriptor: PluginDescriptor): PluginClassLoader =
        new PluginClassLoader(pluginManager, descriptor, classOf[PlatformHost].getClassLoader, ClassLoadingStrategy.APD)
    }
  })

  private val pluginLoaders: Seq[ClassLoader] = pluginManager.toSeq.flatMap(manager => {
    manager.loadPlugins()
    manager.startPlugins()
    manager.getStartedPlugins.asScala.map(plugin => {
      logger.info("Started plug-in {}", plugin.getPluginId)
      plugin.getPluginClassLoader
    })
  })

  /** Sees the host's classes and, after them, every plug-in's: the remote proxy implements the plug-ins' client interfaces. */
  val classLoader: ClassLoader = new ClassLoader(classOf[PlatformHost].getClassLoader) {
    override def findClass(name: String): Class[_] =
      pluginLoaders.view.flatMap(loader => scala.util.Try[Class[_]](loader.loadClass(name)).toOption).headOption.getOrElse(throw new ClassNotFoundException(name))
  }

  val modules: Seq[MuleDXModule] = {
    val found = (classOf[PlatformHost].getClassLoader +: pluginLoaders).flatMap(loader => ServiceLoader.load(classOf[MuleDXModule], loader).asScala)
    found.groupBy(_.getClass.getName).values.map(_.head).toSeq
  }
  modules.foreach(module => logger.info("Installing module {}", module.getClass.getName))

  val injector: Injector = Guice.createInjector((new HostModule(graphQlUrl) +: modules.map(module => module: Module)).asJava)

  /** The plug-ins' protocol handlers, bound by their modules in a `Map<String, ProtocolHandler>`. */
  def protocolHandlers: Map[String, ProtocolHandler[_, _]] = {
    val key = Key.get(Types.mapOf(classOf[String], classOf[ProtocolHandler[_, _]])).asInstanceOf[Key[java.util.Map[String, ProtocolHandler[_, _]]]]
    Option(injector.getExistingBinding(key)).map(_.getProvider.get().asScala.toMap).getOrElse(Map.empty)
  }

  /** Serves every handler's service on one connection; the future completes when the input ends. */
  def serve(in: InputStream, out: OutputStream): java.util.concurrent.Future[Void] = {
    val handlers = protocolHandlers
    if (handlers.isEmpty) throw new IllegalStateException("No plug-in binds a protocol handler: nothing to serve")
    val services: Seq[AnyRef] = handlers.values.map(_.createService(java.util.Collections.emptyList()).asInstanceOf[AnyRef]).toSeq
    val clientInterfaces: Seq[Class[_ <: AnyRef]] = handlers.values.map(_.getClientInterface.asInstanceOf[Class[_ <: AnyRef]]).toSeq.distinct
    logger.info("Serving protocols {}", handlers.keys.mkString(", "))
    val launcher = new Launcher.Builder[AnyRef]()
      .setLocalServices(services.asJava)
      .setRemoteInterfaces(clientInterfaces.asJava)
      .setClassLoader(classLoader)
      .setInput(in)
      .setOutput(out)
      .wrapMessages(consumer => consumer match {
        case incoming: RemoteEndpoint => message => {
          message match {
            case request: RequestMessage => unanswered.add(request.getId)
            case _ =>
          }
          incoming.consume(message)
        }
        // The error answers to messages that could not be read come here too: only the counted ids are taken off.
        case outgoing => message => {
          outgoing.consume(message)
          message match {
            case response: ResponseMessage => unanswered.remove(response.getId)
            case _ =>
          }
        }
      })
      .create()
    val client = launcher.getRemoteProxy
    services.foreach({
      case service: ClientAware[_] => service.asInstanceOf[ClientAware[AnyRef]].connect(client)
      case service: LanguageClientAware => service.connect(client.asInstanceOf[LanguageClient])
      case _ =>
    })
    launcher.startListening()
  }

  /** The ids of the requests that reached a service and have no answer yet. */
  private val unanswered = ConcurrentHashMap.newKeySet[String]()

  /** Once the input has ended: lets the answers still being computed, and the jobs, finish. */
  def awaitAnswers(): Unit = {
    while (!unanswered.isEmpty) Thread.sleep(100)
    injector.getInstance(classOf[HostJobsManager]).awaitIdle()
  }

  def stop(): Unit = pluginManager.foreach(_.stopPlugins())
}
