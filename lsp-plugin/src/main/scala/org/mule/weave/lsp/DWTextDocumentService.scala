/*
 * Answers LSP text-document requests for DataWeave by re-parsing the single file most recently
 * opened, on every request. didOpen must run first: it sets currentFile and rootParsingContext,
 * which every handler reaches through buildParsingContext, positionToOffset or the parse helpers.
 * Each request derives a fresh context carrying the implicit inputs and expected output given to
 * setInputs and setExpectedOutput. It then parses, optionally scope-checks, and maps AST locations
 * and scope references to LSP locations, ranges and edits. All results are returned as
 * already-completed futures, and a file-system change listener drops the cached module of any
 * changed file.
 */
package org.mule.weave.lsp

import java.util
import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.messages.{Either => LSPEither}
import org.eclipse.lsp4j.services.TextDocumentService
import org.mule.weave.lsp.ImplicitConversions.WeaveLocationConverter
import org.mule.weave.v2.codegen.CodeGenerator
import org.mule.weave.v2.completion.{AutoCompletionService, DataFormatDescriptorProvider}
import org.mule.weave.v2.editor.{VirtualFile, VirtualFileSystem}
import org.mule.weave.v2.hover.HoverService
import org.mule.weave.v2.parser.ast.header.directives.{FunctionDirectiveNode, NamespaceDirective, TypeDirective, VarDirective}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.{DocumentParser, MessageCollector}
import org.mule.weave.v2.sdk.{NameIdentifierHelper, WeaveResource}
import org.mule.weave.v2.ts.WeaveType
import org.mule.weave.v2.utils.AsciiDocMigrator

import scala.collection.JavaConverters._

/**
 * fs supplies both the open file's text and, through its resource resolver, imported modules;
 * dataFormatProvider is used only by completion.
 */
class DWTextDocumentService(val fs: VirtualFileSystem, dataFormatProvider: DataFormatDescriptorProvider, rootDir: String) extends TextDocumentService {

  /**
   * One module manager serves every context built here, so modules loaded by one request are
   * reused by later ones until the change listener invalidates them.
   */
  private val modulesManager = org.mule.weave.v2.parser.phase.ModuleParserManager(org.mule.weave.v2.parser.phase.ModuleLoaderManager(ModuleLoader(fs.asResourceResolver())))
  /**
   * Assigned by didOpen; until then it is null, so handlers that build a context or read the file
   * throw if called before any didOpen.
   */
  private var rootParsingContext: org.mule.weave.v2.parser.phase.ParsingContext = _
  private var currentFile: VirtualFile = _
  /**
   * Replaced wholesale by setInputs; every context built afterwards registers each entry as an
   * implicit input.
   */
  private var inputs: Map[String, WeaveType] = Map()
  private var expectedOutput: Option[WeaveType] = None
  // A change to any file evicts that module by its name identifier, so the next parse that imports
  // it reloads it through the module loader.
  fs.changeListener(file => {
    modulesManager.invalidateModule(file.getNameIdentifier)
  })

  /**
   * Adds each preceding line's length with its line ending, then the column. For lines "ab"
   * and "cde", position (1, 2) gives 3 + 2 = 5.
   */
  def positionToOffset(position: Position): Int = {
    var offset = 0
    // linesWithSeparators keeps each line's "\n" or "\r\n", so line endings count toward the
    // offset; take stops before the target line, and a line past the end just takes all lines.
    currentFile.read().linesWithSeparators.take(position.getLine).foreach(line => {
      offset += line.length
    })
    offset += position.getCharacter
    return offset
  }

  @Override
  override def references(params: ReferenceParams): CompletableFuture[util.List[_ <: Location]] = {
    // With no scope result, or with a cursor not on a NameIdentifier, the answer is an empty list.
    val result = referenceService().map(reference => {
      val navigator = reference.rootScope.astNavigator()
      val maybeNode = navigator.nodeAt(positionToOffset(params.getPosition))
      maybeNode match {
        case Some(ni@NameIdentifier(_, _)) => {
          val references = reference.resolveReferencedBy(ni)
          references.map(referenceToLocation(_))
        }
        case _ => Seq()
      }
    }).getOrElse(Seq())
    toCompletableFuture(result.asJava)
  }

  /**
   * Returns an AST navigator that can be used to explore the AST and search for nodes
   *
   * @return The navigator if the AST was able to be parsed even with errors
   */
  private def astNavigator() = {
    val context = buildParsingContext
    // Recovery lets a navigator be built for files with syntax errors whenever the parser still
    // yields an AST.
    val value = DocumentParser(0).parseWithRecovery(currentFile.asResource(), context)
    if (value.hasResult) {
      val astNode = value.getResult.astNode
      Option(new org.mule.weave.v2.scope.AstNavigator(astNode))
    } else {
      None
    }

  }

  private def buildParsingContext() = {
    // A new collector per request keeps each parse's messages apart from the root context's
    // collector.
    val context = rootParsingContext.withMessageCollector(new MessageCollector)
    inputs.foreach(pair => {
      context.addImplicitInput(pair._1, Some(pair._2))
    })
    // Only a defined value is written, so with no expected output the context keeps whatever type
    // it already had.
    if (expectedOutput.isDefined) {
      context.expectedOutputType = expectedOutput
    }
    context
  }

  @Override
  override def resolveCompletionItem(unresolved: CompletionItem): CompletableFuture[CompletionItem] = {
    //TODO: we can add here the documentation
    null
  }

  @Override
  override def codeLens(params: CodeLensParams) = null

  @Override
  override def documentHighlight(position: DocumentHighlightParams) = null

  @Override
  override def didChange(params: DidChangeTextDocumentParams): Unit = {

  }

  @Override
  override def didClose(params: DidCloseTextDocumentParams): Unit = {

  }

  @Override
  override def didSave(params: DidSaveTextDocumentParams): Unit = {

  }

  @Override
  override def resolveCodeLens(unresolved: CodeLens) = null

  @Override
  override def onTypeFormatting(params: DocumentOnTypeFormattingParams) = null

  @Override
  override def didOpen(params: DidOpenTextDocumentParams): Unit = {
    val uri = params.getTextDocument.getUri
    // Only one file is tracked: opening another switches every later request to it.
    currentFile = fs.file(uri)
    // The root context is named after the file's identifier and shares modulesManager with all
    // derived contexts.
    rootParsingContext = org.mule.weave.v2.parser.phase.ParsingContext(currentFile.getNameIdentifier, new MessageCollector(), modulesManager, false)
  }

  def setInputs(inputs: util.Map[String, WeaveType]) = {
    // toMap builds an immutable copy, so later changes to the caller's Java map are not seen.
    this.inputs = inputs.asScala.toMap
  }

  def setExpectedOutput(expectedOutput: WeaveType) = {
    // Option(null) is None, so passing null clears the expected output.
    this.expectedOutput = Option(expectedOutput)
  }

  def parseType(typeText: String): WeaveType = {
    // A bare type is not a module, so it is wrapped in a type directive; "Array<String>" becomes
    // "type a = Array<String>".
    val typeExpression = s"type a = ${typeText}"
    // Running up to the scope phase gives the scope graph that resolves names referenced inside
    // the type, with the current inputs visible through buildParsingContext.
    val value = org.mule.weave.v2.parser.ModuleParser.parse(org.mule.weave.v2.parser.ModuleParser.scopePhase, WeaveResource("", typeExpression), buildParsingContext)
    if (value.hasResult) {
      val astNode = value.getResult.astNode
      // The first element of the wrapper module is the directive built from typeExpression.
      val typeDirective = astNode.elements.head.asInstanceOf[TypeDirective]
      WeaveType(typeDirective.typeExpression, new org.mule.weave.v2.ts.ScopeGraphTypeReferenceResolver(value.getResult.scope))
    } else {
      // A type text that fails to parse yields null rather than an exception.
      null
    }
  }

  @Override
  override def signatureHelp(position: SignatureHelpParams): Null = {
    null
  }

  @Override
  override def rangeFormatting(params: DocumentRangeFormattingParams): Null = {
    null
  }

  @Override
  override def codeAction(params: CodeActionParams): Null = {
    null
  }

  @Override
  override def hover(position: HoverParams): CompletableFuture[Hover] = {
    // The resource takes its URI from the request but its text from currentFile, so hover always
    // reflects the tracked file.
    val maybeMessage = new HoverService(buildParsingContext).hover(WeaveResource(position.getTextDocument.getUri, currentFile.read()), positionToOffset(position.getPosition))
    val value: Hover = maybeMessage.map(message => {
      // Two markdown strings: the expression's type, then its AsciiDoc documentation converted to
      // markdown, or an empty string when there is none.
      val messages = Seq(LSPEither.forLeft[String, MarkedString]("**Expression Type**: " + message.resultType.toString),
        LSPEither.forLeft[String, MarkedString](message.documentation.map(AsciiDocMigrator.toMarkDown(_)).getOrElse("")))
      new Hover(messages.asJava)
    }).orNull
    toCompletableFuture(value)
  }

  private def toCompletableFuture[T](value: T) = {
    // The work has already run on the calling thread; the future only carries the finished value.
    val result = new CompletableFuture[T]
    result.complete(value)
    result
  }

  @Override
  override def documentSymbol(params: DocumentSymbolParams): CompletableFuture[util.List[LSPEither[SymbolInformation, DocumentSymbol]]] = {
    val value: util.List[LSPEither[SymbolInformation, DocumentSymbol]] = astNavigator().map(navigator => {
      val resource = currentFile.asResource()
      val directiveNodes = org.mule.weave.v2.parser.ast.AstNodeHelper.collectChildrenWith(navigator.documentNode, classOf[org.mule.weave.v2.parser.ast.header.directives.DirectiveNode])
      // collect keeps only function, var, namespace and type directives; other directive kinds are
      // skipped, and namespaces are reported with the Variable kind.
      val symbols = directiveNodes.collect {
        case functionNode: FunctionDirectiveNode =>
          new SymbolInformation(functionNode.variable.name, SymbolKind.Function, new Location(resource.url(), functionNode.location().toRange))
        case varNode: VarDirective =>
          new SymbolInformation(varNode.variable.name, SymbolKind.Variable, new Location(resource.url(), varNode.location().toRange))
        case namespaceNode: NamespaceDirective =>
          new SymbolInformation(namespaceNode.prefix.name, SymbolKind.Variable, new Location(resource.url(), namespaceNode.location().toRange))
        case typeNode : TypeDirective =>
          new SymbolInformation(typeNode.variable.name, SymbolKind.Class, new Location(resource.url(), typeNode.location().toRange))
      }
      symbols.map(LSPEither.forLeft[SymbolInformation, DocumentSymbol](_)).asJava
    }).getOrElse(new util.ArrayList[LSPEither[SymbolInformation, DocumentSymbol]]())
    toCompletableFuture(value)
  }

  @Override
  override def definition(position: DefinitionParams): CompletableFuture[LSPEither[util.List[_ <: Location], util.List[_ <: LocationLink]]] = {
    // resolveVariable maps a use to its declaration, so the returned list holds zero or one
    // location.
    val maybeLocation: Option[Location] = referenceService().flatMap(reference => {
      val navigator = reference.rootScope.astNavigator()
      val maybeNode = navigator.nodeAt(positionToOffset(position.getPosition))
      maybeNode match {
        case Some(ni@NameIdentifier(_, _)) => reference.resolveVariable(ni)
        case _ => None
      }
    }).map(referenceToLocation(_))
    val result = new util.ArrayList[Location]()
    maybeLocation.foreach(result.add(_))
    toCompletableFuture(LSPEither.forLeft[util.List[_ <: Location], util.List[_ <: LocationLink]](result))
  }

  private def referenceToLocation(reference: org.mule.weave.v2.scope.Reference) = {
    // A reference into another module points at that module's URL as the file system resolves it
    // (its weave file path where nothing does); otherwise it points at the current file.
    val url = reference.moduleSource.map(fullModuleName => {
      fs.asResourceResolver().resolve(fullModuleName).map(_.url()).getOrElse(NameIdentifierHelper.toWeaveFilePath(fullModuleName))
    }).getOrElse({
      currentFile.asResource().url()
    })
    // The range comes from the declaring node, which may lie in another module's file.
    val range: Range = reference.referencedNode.location.toRange
    new Location(url, range)
  }

  private def referenceService() = {
    val parser = DocumentParser()
    val context = buildParsingContext
    // Recovery parse, canonical phase and scope check share one context, so messages from all
    // three land in the same collector; None means the scope phase produced no result.
    val scopePhase = parser.scopeCheck(parser.canonical(parser.parseWithRecovery(currentFile.asResource(), context), context), context)
    if (scopePhase.hasResult) {
      Some(scopePhase.getResult.scope)
    } else {
      None
    }
  }

  /**
   * The document completion that returns the available elements in scope
   **/
  @Override
  override def completion(position: CompletionParams): CompletableFuture[LSPEither[util.List[CompletionItem], CompletionList]] = {

    val completionService = new AutoCompletionService(buildParsingContext, dataFormatProvider)
    val weaveResource = currentFile.asResource()
    val suggestionResult = completionService.suggest(weaveResource, positionToOffset(position.getPosition))
    // Digits in the suggestion count; with 120 suggestions size is 3, so index 7 gets sort text
    // "007" and a client's string sort keeps the service's order.
    val size = suggestionResult.suggestions.size.toString.length
    val items = suggestionResult.suggestions.zipWithIndex.map(tuple => {
      val (suggestion, i) = tuple
      val detail = suggestion.wtype.toString(false, true)
      // Function-typed suggestions are marked as functions; every other type is marked as a
      // variable.
      val kind = suggestion.wtype match {
        case _: org.mule.weave.v2.ts.FunctionType => CompletionItemKind.Function
        case _ => CompletionItemKind.Variable
      }
      val insertText = suggestion.insertText
      val index = i.toString
      val prefix: String = "0" * (size - index.length)
      val documentation = suggestion.documentation.map(AsciiDocMigrator.toMarkDown(_)).orNull
      val item = new CompletionItem(suggestion.name)
      item.setInsertText(insertText)
      item.setDocumentation(documentation)
      item.setDetail(detail)
      item.setSortText(prefix + index)
      item.setKind(kind)
      item
    })
    // Marking the list incomplete tells the client to request completion again as typing continues
    // rather than filter this list itself.
    val completionList = new CompletionList(true, items.asJava)
    toCompletableFuture(LSPEither.forRight(completionList))
  }

  @Override
  override def rename(params: RenameParams): CompletableFuture[WorkspaceEdit] = {
    val index = positionToOffset(params.getPosition)
    val newName = params.getNewName
    val result = referenceService().map(refService => {
      val navigator = refService.rootScope.astNavigator()
      val maybeNode = navigator.nodeAt(index)
      maybeNode match {
        case Some(identifier@NameIdentifier(_, _)) => {
          val resolvedVariable = refService.resolveVariable(identifier)
          // For a use that resolves, the edit covers every reference to the declaration plus the
          // declaration, which may be in another module.
          if (resolvedVariable.isDefined) {
            val reference: org.mule.weave.v2.scope.Reference = resolvedVariable.get
            val locations = doResolveReferencesOf(refService, reference.referencedNode) ++ Seq(referenceToLocation(reference))
            toWorkspaceEdit(newName, locations)
          } else {
            // An identifier that resolves to nothing is treated as a declaration itself: its
            // referencing sites plus its own range in the current file.
            val locations = doResolveReferencesOf(refService, identifier) ++ Seq(new Location(currentFile.asResource().url(), identifier.location.toRange))
            toWorkspaceEdit(newName, locations)
          }
        }
        // A cursor not on an identifier, or a failed scope phase, gives an empty edit.
        case _ => new WorkspaceEdit()
      }
    })
    toCompletableFuture(result.getOrElse(new WorkspaceEdit()))
  }

  private def toWorkspaceEdit(newName: String, locations: Seq[Location]) = {
    // The workspace edit is keyed by document URI, so locations are grouped per file and each file
    // gets its own list of replacements.
    val uriToLocations: Map[String, Seq[Location]] = locations.groupBy(_.getUri)
    val textEdits: Map[String, Seq[TextEdit]] = uriToLocations.mapValues(_.map(toTextEdit(_, newName)))
    val result: util.Map[String, util.List[TextEdit]] = new util.HashMap[String, util.List[TextEdit]]()
    textEdits.foreach(item => {
      result.put(item._1, item._2.asJava)
    })
    new WorkspaceEdit(result)
  }

  private def toTextEdit(location: Location, newName: String): TextEdit = {
    new TextEdit(location.getRange, newName)
  }

  private def doResolveReferencesOf(reference: org.mule.weave.v2.scope.ScopesNavigator, ni: NameIdentifier) = {
    // Finds the sites that refer to ni and turns each into a location, resolving cross-module
    // sources through referenceToLocation.
    val references = reference.resolveReferencedBy(ni)
    references.map(referenceToLocation(_))
  }

  @Override
  override def formatting(params: DocumentFormattingParams): CompletableFuture[util.List[_ <: TextEdit]] = {
    val context = buildParsingContext
    // Parsing here has no recovery, so a file with errors gets no edits; otherwise one edit
    // replaces the whole root node's range with the regenerated code.
    val value = DocumentParser().parse(currentFile.asResource(), context)
    val result = new util.ArrayList[TextEdit]()
    if (value.hasResult) {
      val astNode = value.getResult.astNode
      result.add(new TextEdit(astNode.location().toRange, CodeGenerator.generate(astNode)))
    }
    toCompletableFuture[util.List[_ <: TextEdit]](result)
  }
}
