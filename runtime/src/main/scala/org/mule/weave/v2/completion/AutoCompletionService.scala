package org.mule.weave.v2.completion

import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.WeaveType

case class Suggestion(name: String, wtype: WeaveType, insertText: String, documentation: Option[String])

case class SuggestionResult(suggestions: Seq[Suggestion])

class AutoCompletionService(parsingContext: ParsingContext, dataFormatProvider: DataFormatDescriptorProvider) {

  def suggest(resource: WeaveResource, offset: Int): SuggestionResult = SuggestionResult(Seq())
}
