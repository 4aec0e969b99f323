// Stand-in for the API tools' main-application scaffolder (org.mule.tools.apikit): writes, or extends, the
// configuration `<api>.xml` with an HTTP listener, the API router and one flow per operation of the API, leaving out
// every element whose name the application already has.
package org.mule.tools.apikit

import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.Namespace
import org.mule.tools.apikit.model.MuleConfig
import org.mule.tools.apikit.model.ScaffolderContext
import org.mule.tools.apikit.model.ScaffoldingConfiguration
import org.mule.tools.apikit.model.ScaffoldingError
import org.mule.tools.apikit.model.ScaffoldingResult

import scala.collection.JavaConverters._

class MainAppScaffolder(context: ScaffolderContext) {
  private val core = Namespace.getNamespace("http://www.mulesoft.org/schema/mule/core")
  private val http = Namespace.getNamespace("http", "http://www.mulesoft.org/schema/mule/http")
  private val apikit = Namespace.getNamespace("apikit", "http://www.mulesoft.org/schema/mule/mule-apikit")

  def run(configuration: ScaffoldingConfiguration): ScaffoldingResult = {
    val api = configuration.api
    if (api.operations.isEmpty) return new ScaffoldingResult(Seq(new ScaffoldingError(s"The API ${api.location} declares no operations")), Seq())
    val fileName = s"${api.name}.xml"
    val config = configuration.muleConfigurations.find(_.getName() == fileName).getOrElse({
      val root = new Element("mule", core)
      Seq(http, apikit).foreach(root.addNamespaceDeclaration)
      new MuleConfig(fileName, new Document(root))
    })
    val root = config.document.getRootElement
    val existingNames = configuration.muleConfigurations.flatMap(_.document.getRootElement.getChildren.asScala.map(_.getAttributeValue("name"))).toSet

    def add(name: String, element: Element): Unit = if (!existingNames.contains(name)) root.addContent(element.setAttribute("name", name))

    val listenerConfig = s"${api.name}-httpListenerConfig"
    val routerConfig = s"${api.name}-config"
    add(listenerConfig, new Element("listener-config", http).addContent(
      new Element("listener-connection", http).setAttribute("host", "0.0.0.0").setAttribute("port", "8081")))
    add(routerConfig, new Element("config", apikit).setAttribute("api", api.location))
    add(s"${api.name}-main", new Element("flow", core)
      .addContent(new Element("listener", http).setAttribute("config-ref", listenerConfig).setAttribute("path", "/api/*"))
      .addContent(new Element("router", apikit).setAttribute("config-ref", routerConfig)))
    api.operations.foreach(operation => {
      // The router finds a flow by this name: method, path with `\` for `/` and `(id)` for `{id}`, router config.
      val flowName = s"${operation.method}:${operation.path.replace('/', '\\').replace('{', '(').replace('}', ')')}:$routerConfig"
      add(flowName, new Element("flow", core).addContent(new Element("logger", core).setAttribute("level", "INFO").setAttribute("message", flowName)))
    })
    new ScaffoldingResult(Seq(), Seq(config))
  }
}
