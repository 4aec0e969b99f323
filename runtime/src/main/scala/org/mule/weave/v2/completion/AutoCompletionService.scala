package org.mule.weave.v2.completion

import org.mule.weave.v2.editor.WeaveDocumentToolingService
import org.mule.weave.v2.grammar.ValueSelectorOpId
import org.mule.weave.v2.grammar.literals.TypeLiteral
import org.mule.weave.v2.parser.DocumentParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.parser.phase.TypeCheckingResult
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts._

/**
  * A name that can be written at a place of a document: its type, the text to insert (a function's call with its
  * parameters) and its doc comment.
  */
case class Suggestion(name: String, wtype: WeaveType, insertText: String, documentation: Option[String])

case class SuggestionResult(suggestions: Seq[Suggestion])

/**
  * Suggests what can be written at a character offset of a document, among what begins with the word typed
  * before it: in an `output` or `input` directive the mime types of the data formats; after `expr.` the fields of
  * the type of `expr`; elsewhere the names visible there (the document's directives, the parameters in scope,
  * the names of `dw::Core` and of the imported modules), each with its type and doc comment.
  */
class AutoCompletionService(parsingContext: ParsingContext, dataFormatProvider: DataFormatDescriptorProvider) {

  import AutoCompletionService._

  def suggest(resource: WeaveResource, offset: Int): SuggestionResult = {
    val text = resource.content()
    if (offset < 0 || offset > text.length || WeaveDocumentToolingService.inComment(text, offset)) {
      SuggestionResult(Seq())
    } else {
      val line = text.substring(text.lastIndexOf('\n', offset - 1) + 1, offset)
      line match {
        case MIME_TYPE(prefix) =>
          SuggestionResult(dataFormatProvider.dataFormats().map(_.mimeType).filter(_.startsWith(prefix)).distinct.map(mime => Suggestion(mime, SimpleType.STRING, mime, None)))
        case _ =>
          val word = line.reverse.takeWhile(c => Character.isLetterOrDigit(c) || c == '_').reverse
          val start = offset - word.length
          val suggestions = typeCheck(resource, offset).toSeq.flatMap(result => {
            if (start > 0 && text.charAt(start - 1) == '.') fields(result, offset, word) else visibleNames(result, offset, word)
          })
          SuggestionResult(suggestions)
      }
    }
  }

  /**
    * The document type-checked; while it is being typed, with a name at the offset, and then with the brackets
    * still open there closed in place of the rest.
    */
  private def typeCheck(resource: WeaveResource, offset: Int): Option[TypeCheckingResult[_ <: AstNode]] = {
    val text = resource.content()
    val (before, after) = text.splitAt(offset)
    val closing = WeaveDocumentToolingService.scan(text, offset)._2.mkString
    Stream(text, before + PLACEHOLDER + after, before + PLACEHOLDER + closing).map(attempt => {
      new DocumentParser().runAllPhases(WeaveResource(resource.url(), attempt), parsingContext)
    }).find(_.hasResult()).map(_.getResult())
  }

  /**
    * The fields of the type of `expr` in the `expr.name` selector whose name holds the offset.
    */
  private def fields(result: TypeCheckingResult[_ <: AstNode], offset: Int, word: String): Seq[Suggestion] = {
    val navigator = result.scope.astNavigator
    val ancestors = Stream.iterate(navigator.nodeAt(offset))(_.flatMap(navigator.parentOf)).takeWhile(_.isDefined).flatten
    val selected = ancestors.zip(ancestors.drop(1)).collectFirst({
      case (name, BinaryOpNode(ValueSelectorOpId, lhs, rhs)) if rhs eq name => lhs
    })
    def fieldsOf(wtype: WeaveType): Seq[KeyValuePairType] = wtype match {
      case ObjectType(properties, _) => properties
      case ArrayType(item) => fieldsOf(item).map(field => field.copy(value = ArrayType(field.value)))
      case _ => Seq()
    }
    selected.flatMap(result.typeGraph.findNode(_)).flatMap(_.resultType).toSeq.flatMap(fieldsOf)
      .filter(_.name.startsWith(word)).map(field => Suggestion(field.name, field.value, field.name, None))
  }

  private def visibleNames(result: TypeCheckingResult[_ <: AstNode], offset: Int, word: String): Seq[Suggestion] = {
    val scope = result.scope
    val text = result.input.content()
    scope.astNavigator.nodeAt(offset).flatMap(scope.scopeOf).toSeq.flatMap(visible => {
      val names = visible.values.toSeq.map((_, SimpleType.ANY)) ++ visible.types.toSeq.map((_, SimpleType.ANY)) ++
        visible.namespaces.toSeq.map((_, SimpleType(TypeLiteral.NAMESPACE_TYPE_NAME)))
      // The document's own names first, then those of the modules.
      names.filter(_._1._1.startsWith(word)).sortBy({ case ((name, reference), _) => (reference.moduleSource.isDefined, name) }).map({
        case ((name, reference), otherwise) =>
          val wtype = scope.declarationOf(reference).flatMap(result.typeGraph.declarationType).orElse(result.inputs.get(name)).getOrElse(otherwise)
          val insertText = wtype match {
            case FunctionType(params, _) => params.map(_.name).mkString(name + "(", ", ", ")")
            case _ => name
          }
          Suggestion(name, wtype, insertText, WeaveDocumentToolingService.documentation(reference, scope, text, parsingContext))
      })
    })
  }
}

object AutoCompletionService {

  private val MIME_TYPE = "^\\s*(?:output|input\\s+\\w+)\\s+([\\w/+.*-]*)$".r

  // A name put at the offset, so that a document cut short at `expr.` or `f(` parses.
  private val PLACEHOLDER = "_completion"
}
