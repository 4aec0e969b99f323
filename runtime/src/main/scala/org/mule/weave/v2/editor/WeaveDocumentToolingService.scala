package org.mule.weave.v2.editor

import org.mule.weave.v2.parser.DocumentParser
import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.header.directives.DirectiveNode
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.structure.ArrayNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.scope.Reference
import org.mule.weave.v2.scope.ScopesNavigator
import org.mule.weave.v2.ts.SimpleType
import org.mule.weave.v2.ts.WeaveType

/**
  * The editor's view of one document: its problems and the functions it declares.
  *
  * @param contextFactory a parsing context for the document's name, resolving its imports
  */
class WeaveDocumentToolingService(file: VirtualFile, contextFactory: NameIdentifier => ParsingContext) {

  /**
    * Parses the document and resolves its references (its imports through the context's module loaders).
    */
  def validate(): ValidationMessages = {
    val result = new DocumentParser().runAllPhases(file.asResource(), contextFactory(file.getNameIdentifier))
    ValidationMessages(result.errorMessages.toArray, result.warningMessages.toArray)
  }

  /**
    * The top-level functions, each with its doc comment (the `/** */` block before it), its `@Labels` and its
    * declared types.
    */
  def availableFunctions(): Array[FunctionDefinition] = {
    val parsed = new DocumentParser().parse(file.asResource(), contextFactory(file.getNameIdentifier))
    if (!parsed.hasResult()) {
      Array()
    } else {
      val directives: Seq[DirectiveNode] = parsed.getResult().astNode match {
        case module: ModuleNode => module.elements
        case document: DocumentNode => document.header.directives
        case _ => Seq()
      }
      val source = file.read()
      import WeaveDocumentToolingService.docComment
      directives.collect {
        case function: FunctionDirectiveNode =>
          FunctionDefinition(function.variable, labels(function.codeAnnotations), docComment(source, function),
            function.literal.params.paramList.map(p => FunctionParameterDefinition(p.variable.name, p.wtype.map(declaredType))).toArray,
            function.literal.returnType.map(declaredType))
      }.toArray
    }
  }

  private def labels(annotations: Seq[AnnotationNode]): Array[String] = {
    annotations.filter(_.name.localName().name == "Labels").flatMap(_.args.toSeq.flatMap(_.args)).flatMap(_.value match {
      case ArrayNode(elements) => elements.collect { case StringNode(value, _) => value }
      case StringNode(value, _) => Seq(value)
      case _ => Seq()
    }).toArray
  }

  // A type that names no built-in type keeps its name.
  private def declaredType(node: WeaveTypeNode): WeaveType = WeaveType(node, reference => Some(SimpleType(reference.variable.name)))
}

object WeaveDocumentToolingService {
  // The comment that ends right before the directive (annotations included), without its `*` margins.
  def docComment(source: String, node: AstNode): String = {
    val before = source.substring(0, math.max(0, math.min(node.location().startPosition.index, source.length))).replaceAll("(\\s*@[^\\n]*\\n)*\\s*$", "")
    if (!before.endsWith("*/") || before.lastIndexOf("/**") < 0) {
      ""
    } else {
      before.substring(before.lastIndexOf("/**") + 3, before.length - 2).split("\n").map(_.trim.stripPrefix("*").trim).mkString("\n").trim
    }
  }

  /**
    * The doc comment of the declaration a reference names, read from the document's text, or from the module
    * that declares it; None where it has none.
    */
  def documentation(reference: Reference, scope: ScopesNavigator, text: String, context: ParsingContext): Option[String] = {
    val source = reference.moduleSource match {
      case Some(module) => context.moduleParserManager.parseModule(module, context).filter(_.hasResult()).map(_.getResult().input.content())
      case None => Some(text)
    }
    for (declaration <- scope.declarationOf(reference).collect({ case d: DirectiveNode => d }); text <- source; doc <- Some(docComment(text, declaration)) if doc.nonEmpty)
      yield doc
  }

  /** Whether the character offset stands inside a comment. */
  def inComment(text: String, offset: Int): Boolean = scan(text, offset)._1

  /**
    * Reads the text up to the character offset, a quoted string holding no comment or bracket: whether the offset
    * stands inside a `//` or `/* */` comment, and the brackets that close those still open there, the innermost first.
    */
  def scan(text: String, offset: Int): (Boolean, List[Char]) = {
    var i = 0
    var inside = false
    var open = List[Char]()
    while (i < offset && !inside) {
      val c = text.charAt(i)
      if (text.startsWith("//", i) || text.startsWith("/*", i)) {
        // The last offset inside: before the line's end, or between the closing `*` and `/`.
        val end = if (text.startsWith("//", i)) text.indexOf('\n', i) else Some(text.indexOf("*/", i + 2)).filter(_ >= 0).map(_ + 1).getOrElse(-1)
        inside = end < 0 || offset <= end
        i = end + 1
      } else if (c == '"' || c == '\'' || c == '`') {
        i += 1
        while (i < text.length && text.charAt(i) != c) i += (if (text.charAt(i) == '\\') 2 else 1)
        i += 1
      } else {
        if ("([{".indexOf(c) >= 0) open = ")]}".charAt("([{".indexOf(c)) :: open else if (")]}".indexOf(c) >= 0) open = open.drop(1)
        i += 1
      }
    }
    (inside, open)
  }
}

/**
  * The problems found in a document, each with where it was found.
  */
case class ValidationMessages(errorMessages: Array[(WeaveLocation, Message)], warningMessages: Array[(WeaveLocation, Message)])

case class FunctionDefinition(nameIdentifier: NameIdentifier, labels: Array[String], markdownDoc: String, params: Array[FunctionParameterDefinition], returnType: Option[WeaveType])

case class FunctionParameterDefinition(name: String, weaveType: Option[WeaveType])
