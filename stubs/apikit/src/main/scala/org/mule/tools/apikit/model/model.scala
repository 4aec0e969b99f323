// Stand-in for the API tools' scaffolding model (org.mule.tools.apikit.model): the context and configuration the
// main-application scaffolder runs with, the application's configuration files it reads and writes, its result.
package org.mule.tools.apikit.model

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

import org.jdom2.Document
import org.jdom2.input.SAXBuilder
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter
import org.mule.parser.service.result.ParsedApi

import scala.collection.JavaConverters._

/**
 * The runtime edition is taken but never kept or exposed in this stub, so scaffolding gives the
 * same output for every edition, unlike the API tools' context, which exposes it through
 * getRuntimeEdition.
 */
class ScaffolderContext(runtimeEdition: RuntimeEdition)

class ScaffolderContextBuilder {
  private var runtimeEdition: RuntimeEdition = RuntimeEdition.EE

  def withRuntimeEdition(edition: RuntimeEdition): ScaffolderContextBuilder = { runtimeEdition = edition; this }

  def build(): ScaffolderContext = new ScaffolderContext(runtimeEdition)
}

object ScaffolderContextBuilder {
  def builder(): ScaffolderContextBuilder = new ScaffolderContextBuilder()
}

/** The API to scaffold and the application's existing configuration files. */
class ScaffoldingConfiguration(val api: ParsedApi, val muleConfigurations: Seq[MuleConfig])

object ScaffoldingConfiguration {

  class Builder {
    private var api: ParsedApi = _
    private var muleConfigurations: Seq[MuleConfig] = Seq()

    def withApi(api: ParsedApi): Builder = { this.api = api; this }

    def withMuleConfigurations(configurations: java.util.List[MuleConfig]): Builder = { muleConfigurations = configurations.asScala; this }

    def build(): ScaffoldingConfiguration = new ScaffoldingConfiguration(api, muleConfigurations)
  }
}

class ScaffoldingError(reason: String) {
  def getReason(): String = reason
}

class ScaffoldingResult(errors: Seq[ScaffoldingError], generatedConfigs: Seq[MuleConfig]) {
  def isSuccess(): Boolean = errors.isEmpty

  def getErrors(): java.util.List[ScaffoldingError] = errors.asJava

  def getGeneratedConfigs(): java.util.List[MuleConfig] = generatedConfigs.asJava
}

/** An application configuration file: its name and XML document. */
class MuleConfig(var name: String, val document: Document) {
  def getName(): String = name

  def setName(name: String): Unit = this.name = name

  def getContent(): InputStream =
    new ByteArrayInputStream(new XMLOutputter(Format.getPrettyFormat).outputString(document).getBytes(StandardCharsets.UTF_8))
}

object MuleConfigBuilder {
  def fromStream(stream: InputStream): MuleConfig = {
    val builder = new SAXBuilder()
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false)
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    try new MuleConfig(null, builder.build(stream)) finally stream.close()
  }
}
