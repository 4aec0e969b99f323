// Stand-in for the API tools' parse result (org.mule.parser.service.result): the parsed API, reduced to what the
// scaffolder writes (its name, location and operations), or the parser's messages.
package org.mule.parser.service.result

import scala.collection.JavaConverters._

class ParsingIssue(message: String) {
  def cause(): String = message
}

/** `method` in lower case; `path` as the API declares it, e.g. `/books/{id}`. */
class ApiOperation(val method: String, val path: String)

class ParsedApi(val name: String, val location: String, val operations: Seq[ApiOperation])

class ParseResult(api: ParsedApi, errors: Seq[ParsingIssue]) {
  def success(): Boolean = errors.isEmpty

  def get(): ParsedApi = api

  def getErrors(): java.util.List[ParsingIssue] = errors.asJava
}

object ParseResult {
  def success(api: ParsedApi): ParseResult = new ParseResult(api, Seq())

  def failure(messages: Seq[String]): ParseResult = new ParseResult(null, messages.map(new ParsingIssue(_)))
}
