// Stand-in for the integration runtime's expression-language API (org.mule.runtime.api.el): what the runtime asks of an
// expression language, and the bindings, functions and modules it hands to it.
package org.mule.runtime.api.el

import java.nio.charset.Charset
import java.util.Optional

import org.mule.runtime.api.config.FeatureFlaggingService
import org.mule.runtime.api.i18n.I18nMessage
import org.mule.runtime.api.meta.MuleVersion
import org.mule.runtime.api.metadata.DataType
import org.mule.runtime.api.metadata.TypedValue

import scala.collection.JavaConverters._

trait ExpressionLanguage {
  def evaluate(expression: String, context: BindingContext): TypedValue[_]
}

trait DefaultExpressionLanguageFactoryService {
  def create(): ExpressionLanguage

  def create(configuration: ExpressionLanguageConfiguration): ExpressionLanguage

  def getName(): String
}

/**
  * What the runtime tells the language about the application it serves.
  */
class ExpressionLanguageConfiguration(appId: String, defaultEncoding: Charset, minMuleVersion: Optional[MuleVersion], featureFlaggingService: FeatureFlaggingService) {
  def getAppId(): String = appId

  def getDefaultEncoding(): Charset = defaultEncoding

  def getMinMuleVersion(): Optional[MuleVersion] = minMuleVersion

  def getFeatureFlaggingService(): FeatureFlaggingService = featureFlaggingService
}

/**
  * The values an expression sees by name, and the modules it may import.
  */
class BindingContext(bindings: Map[String, TypedValue[_]], expressionModules: Seq[ExpressionModule]) {
  def identifiers(): java.util.Collection[String] = bindings.keys.asJavaCollection

  def lookup(identifier: String): Optional[TypedValue[_]] = Optional.ofNullable(bindings.get(identifier).orNull)

  def modules(): java.util.Collection[ExpressionModule] = expressionModules.asJavaCollection
}

class BindingContextBuilder(bindings: Map[String, TypedValue[_]], modules: Seq[ExpressionModule]) {
  def addBinding(identifier: String, value: TypedValue[_]): BindingContextBuilder = new BindingContextBuilder(bindings + (identifier -> value), modules)

  def addModule(module: ExpressionModule): BindingContextBuilder = new BindingContextBuilder(bindings, modules :+ module)

  def build(): BindingContext = new BindingContext(bindings, modules)
}

object BindingContext {
  def builder(): BindingContextBuilder = new BindingContextBuilder(Map(), Seq())
}

/**
  * Values the runtime groups under a namespace (`app::Utils`) that expressions import.
  */
trait ExpressionModule {
  def getNamespace(): String

  def identifiers(): java.util.Collection[String]

  def lookup(identifier: String): Optional[TypedValue[_]]
}

/**
  * A function of the runtime that expressions call.
  */
trait ExpressionFunction {
  def call(parameters: Array[AnyRef], context: BindingContext): AnyRef

  def parameters(): java.util.List[FunctionParameter]
}

trait DefaultValueResolver {
  def getDefaultValue(context: BindingContext): AnyRef
}

class FunctionParameter(name: String, parameterType: DataType, defaultValueResolver: DefaultValueResolver) {
  def this(name: String, parameterType: DataType) = this(name, parameterType, null)

  def getName(): String = name

  def getType(): DataType = parameterType

  def getDefaultValueResolver(): DefaultValueResolver = defaultValueResolver
}

class ExpressionExecutionException(message: I18nMessage, cause: Throwable) extends RuntimeException(message.getMessage(), cause) {
  def this(message: I18nMessage) = this(message, null)
}

/**
  * A data format the language reads and writes, as the runtime's tools list it.
  */
trait DataFormat {
  def getDefaultMimeType(): String

  def getSupportedMimeTypes(): java.util.Set[String]

  def getReaderOptions(): java.util.Set[DataFormatConfigOption]

  def getWriterOptions(): java.util.Set[DataFormatConfigOption]

  def isBinaryFormat(): Boolean
}

class DataFormatConfigOption(name: String, optionType: String, defaultValue: String, description: String, possibleValues: java.util.Set[String]) {
  def getName(): String = name
}

trait ExpressionLanguageCapabilitiesService {
  def getSupportedDataFormats(): java.util.Set[DataFormat]
}
