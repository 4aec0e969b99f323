// Stand-in for the API tools' parser service (org.mule.parser.service): RAML (`#%RAML`) is parsed by raml-parser-2,
// anything else as OpenAPI (2 or 3) by swagger-parser; their own messages are the parse errors.
package org.mule.parser.service

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

import io.swagger.parser.OpenAPIParser
import io.swagger.v3.parser.core.models.ParseOptions
import org.mule.apikit.model.api.ApiReference
import org.mule.parser.service.result.ApiOperation
import org.mule.parser.service.result.ParseResult
import org.mule.parser.service.result.ParsedApi
import org.raml.v2.api.RamlModelBuilder
import org.raml.v2.api.model.v10.resources.Resource

import scala.collection.JavaConverters._
import scala.util.Try

class ParserService {

  def parse(reference: ApiReference): ParseResult = {
    val location = reference.getLocation()
    val loader = reference.getResourceLoader()
    Try(loader.fetch(location).get().content).fold(
      error => ParseResult.failure(Seq(s"Unable to read the API $location: ${Option(error.getCause).getOrElse(error).getMessage}")),
      content => {
        val name = location.substring(location.lastIndexOf(':') + 1).split('/').last.replaceAll("\\.[^.]*$", "")
        if (content.trim.startsWith("#%RAML")) parseRaml(name, location, content, resource => Try[InputStream](
          new ByteArrayInputStream(loader.fetch(resource).get().content.getBytes(StandardCharsets.UTF_8))).getOrElse(null))
        else parseOpenApi(name, location, content)
      })
  }

  private def parseRaml(name: String, location: String, content: String, fetch: String => InputStream): ParseResult = {
    val result = new RamlModelBuilder(resource => fetch(resource)).buildApi(content, location)
    if (result.hasErrors) ParseResult.failure(result.getValidationResults.asScala.map(_.getMessage))
    else if (result.getApiV10 == null) ParseResult.failure(Seq("Only RAML 1.0 APIs are supported"))
    else {
      def operations(resource: Resource): Seq[ApiOperation] =
        resource.methods().asScala.map(method => new ApiOperation(method.method(), resource.resourcePath())) ++ resource.resources().asScala.flatMap(operations)
      ParseResult.success(new ParsedApi(name, location, result.getApiV10.resources().asScala.flatMap(operations)))
    }
  }

  private def parseOpenApi(name: String, location: String, content: String): ParseResult = {
    val options = new ParseOptions()
    options.setResolve(true)
    val result = new OpenAPIParser().readContents(content, null, options)
    val messages = Option(result.getMessages).map(_.asScala.toSeq).getOrElse(Seq())
    if (result.getOpenAPI == null || messages.nonEmpty) ParseResult.failure(if (messages.isEmpty) Seq("Not a RAML or OpenAPI document") else messages)
    else {
      val paths = Option(result.getOpenAPI.getPaths).map(_.asScala.toSeq).getOrElse(Seq())
      ParseResult.success(new ParsedApi(name, location, paths.flatMap({
        case (path, item) => item.readOperationsMap().keySet().asScala.map(method => new ApiOperation(method.name().toLowerCase, path))
      })))
    }
  }
}
