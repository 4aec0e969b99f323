package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.component.ComponentManager
import org.mule.weave.v2.ts.WeaveType
import org.mule.weave.v2.versioncheck.SVersion

import scala.collection.mutable

/**
  * What the phases know of the script they run on: its name, how to find the modules it imports, the inputs
  * given to it from outside, the annotation processors to run, and the messages found.
  *
  * @param errorTrace how many frames of a failure's trace to show
  * @param isMain     false for a module parsed because a script imports it
  */
case class ParsingContext(nameIdentifier: NameIdentifier, moduleParserManager: ModuleParserManager, errorTrace: Int = 0, isMain: Boolean = true) {

  private var collector: MessageCollector = MessageCollector()

  def messageCollector: MessageCollector = collector

  val notificationManager: ParsingNotificationManager = new ParsingNotificationManager()

  /**
    * Each input with its type when known (a `ts.WeaveType`, kept for the type checker).
    */
  val implicitInputs: mutable.LinkedHashMap[String, Option[Any]] = mutable.LinkedHashMap()

  var implicitOutputMimeType: Option[String] = None

  /**
    * The type the script's output is expected to have, when the caller knows it.
    */
  var expectedOutputType: Option[WeaveType] = None

  val annotationProcessors: mutable.LinkedHashMap[NameIdentifier, AnnotationProcessor] = mutable.LinkedHashMap()

  def addImplicitInput(name: String, wtype: Option[Any]): Unit = implicitInputs.put(name, wtype)

  def registerAnnotationProcessor(annotationName: NameIdentifier, processor: AnnotationProcessor): Unit = annotationProcessors.put(annotationName, processor)

  var componentManager: ComponentManager = ComponentManager.empty

  var serviceManager: ParsingServiceManager = ParsingServiceManager()

  /**
    * The highest `%dw` version a script may declare.
    */
  var languageLevel: Option[SVersion] = None

  /**
    * When set, the scope phase reports no errors: only the syntax is checked.
    */
  var skipVerification: Boolean = false

  /**
    * Nothing to disable: the interpreter runs the tree as written, with no optimizing phase.
    */
  def disableCommonSubExpressionElimination(): Unit = {}

  /**
    * With the crypto taint analysis on, a call to a function of a sensitive module with an insecure algorithm's
    * name as an argument is an error.
    */
  var cryptoTaintAnalysis: Boolean = false

  var cryptoInsecureAlgorithms: Seq[String] = Seq()

  var cryptoSensitiveModules: Seq[NameIdentifier] = Seq()

  def enableCryptoTaintAnalysis(): Unit = cryptoTaintAnalysis = true

  def setCryptoInsecureAlgorithms(algorithms: Array[String]): Unit = cryptoInsecureAlgorithms = algorithms.toSeq

  def setCryptoSensitiveModules(modules: Array[NameIdentifier]): Unit = cryptoSensitiveModules = modules.toSeq

  /**
    * The context of a module the script imports: the same modules and processors, its own messages.
    */
  def child(moduleName: NameIdentifier): ParsingContext = {
    val result = ParsingContext(moduleName, moduleParserManager, errorTrace, isMain = false)
    result.annotationProcessors ++= annotationProcessors
    result.componentManager = componentManager
    result.serviceManager = serviceManager
    result
  }

  /**
    * This context with its own messages: the same script, modules, inputs, processors and settings.
    */
  def withMessageCollector(messageCollector: MessageCollector): ParsingContext = {
    val result = copy()
    result.collector = messageCollector
    result.implicitInputs ++= implicitInputs
    result.implicitOutputMimeType = implicitOutputMimeType
    result.expectedOutputType = expectedOutputType
    result.annotationProcessors ++= annotationProcessors
    result.componentManager = componentManager
    result.serviceManager = serviceManager
    result.languageLevel = languageLevel
    result.skipVerification = skipVerification
    result.cryptoTaintAnalysis = cryptoTaintAnalysis
    result.cryptoInsecureAlgorithms = cryptoInsecureAlgorithms
    result.cryptoSensitiveModules = cryptoSensitiveModules
    result
  }
}

object ParsingContext {

  /**
    * A context that reports its messages to the given collector.
    */
  def apply(nameIdentifier: NameIdentifier, messageCollector: MessageCollector, moduleParserManager: ModuleParserManager, isMain: Boolean): ParsingContext = {
    ParsingContext(nameIdentifier, moduleParserManager, isMain = isMain).withMessageCollector(messageCollector)
  }
}

/**
  * Told when each phase of the front end starts and ends.
  */
trait ParsingNotificationListener {
  def phaseStarted(phase: String, context: ParsingContext): Unit

  def phaseEnded(phase: String, context: ParsingContext): Unit
}

class ParsingNotificationManager {

  private val listeners = mutable.ArrayBuffer[ParsingNotificationListener]()

  def addListener(listener: ParsingNotificationListener): Unit = listeners += listener

  def phaseStarted(phase: String, context: ParsingContext): Unit = listeners.foreach(_.phaseStarted(phase, context))

  def phaseEnded(phase: String, context: ParsingContext): Unit = listeners.foreach(_.phaseEnded(phase, context))
}

/**
  * Prints how long each phase took.
  */
class PrintlnParsingNotificationListener extends ParsingNotificationListener {

  private val started = mutable.HashMap[String, Long]()

  override def phaseStarted(phase: String, context: ParsingContext): Unit = started.put(phase, System.nanoTime())

  override def phaseEnded(phase: String, context: ParsingContext): Unit = {
    started.remove(phase).foreach(start => println(s"${context.nameIdentifier} $phase: ${(System.nanoTime() - start) / 1000000} ms"))
  }
}
