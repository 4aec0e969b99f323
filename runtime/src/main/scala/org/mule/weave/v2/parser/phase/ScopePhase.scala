package org.mule.weave.v2.parser.phase

import java.util

import org.mule.weave.v2.grammar.literals.TypeLiteral
import org.mule.weave.v2.parser.DefaultMessage
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ScopePhaseCategory
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.functions.DoBlockNode
import org.mule.weave.v2.parser.ast.functions.FunctionCallNode
import org.mule.weave.v2.parser.ast.functions.FunctionNode
import org.mule.weave.v2.parser.ast.functions.FunctionParameter
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.patterns.PatternExpressionNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.structure.NamespaceNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.ast.types.TypeReferenceNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.scope.AstNavigator
import org.mule.weave.v2.scope.Reference
import org.mule.weave.v2.scope.ScopesNavigator
import org.mule.weave.v2.versioncheck.SVersion

import scala.collection.mutable

/**
  * Runs on each annotation whose name the scope phase resolves to the name it is registered under in the
  * ParsingContext.
  */
trait AnnotationProcessor {
  def run(annotatedNode: AstNode, astNavigator: AstNavigator, scopeNavigator: ScopesNavigator, messageCollector: MessageCollector, annotation: AnnotationNode): Unit
}

case class ScopePhaseAnnotationContext(astNavigator: AstNavigator, scopeNavigator: ScopesNavigator, messageCollector: MessageCollector)

abstract class AbstractScopeAnnotationProcessor extends AnnotationProcessor {

  def run(annotatedNode: AstNode, annotation: AnnotationNode, context: ScopePhaseAnnotationContext): Unit

  override def run(annotatedNode: AstNode, astNavigator: AstNavigator, scopeNavigator: ScopesNavigator, messageCollector: MessageCollector, annotation: AnnotationNode): Unit = {
    run(annotatedNode, annotation, ScopePhaseAnnotationContext(astNavigator, scopeNavigator, messageCollector))
  }
}

/**
  * Resolves every reference to a variable, function, type or namespace to its declaration: in the enclosing
  * lambdas, patterns and `do` blocks, the header, the imported modules, the implicit `dw::Core` module or the
  * inputs of the context. One that resolves to none is an error at its location. Then runs the annotation
  * processors of the context.
  */
class ScopePhase[T <: AstNode] extends CompilationPhase[ParsingResult[T], ScopeGraphResult[T]] {

  override def call(input: ParsingResult[T], context: ParsingContext): PhaseResult[ScopeGraphResult[T]] = {
    val resolver = new ScopeResolver(context)
    resolver.visit(input.astNode, resolver.rootScope())
    val navigator = new ScopesNavigator(input.astNode, resolver.references, resolver.declared, resolver.scopes)
    runAnnotationProcessors(input.astNode, navigator, context)
    PhaseResult(Some(ScopeGraphResult(input.input, input.astNode, navigator)), context.messageCollector)
  }

  private def runAnnotationProcessors(root: AstNode, navigator: ScopesNavigator, context: ParsingContext): Unit = {
    if (context.annotationProcessors.nonEmpty) {
      def annotated(node: AstNode): Unit = {
        val annotations = node match {
          case d: DirectiveNode => d.codeAnnotations
          case p: FunctionParameter => p.codeAnnotations
          case _ => Seq()
        }
        annotations.foreach(annotation => {
          val name = navigator.resolveReference(annotation).map(_.fullName).getOrElse(annotation.name)
          context.annotationProcessors.get(NameIdentifier(name.name)).foreach(processor => {
            processor.run(node, navigator.astNavigator, navigator, context.messageCollector, annotation)
          })
        })
        node.children().foreach(annotated)
      }
      annotated(root)
    }
  }
}

/**
  * The names visible at a point of the tree, each with its declaration; `modules` maps the names a module
  * is imported under to its full name.
  */
case class Scope(values: Map[String, Reference], types: Map[String, Reference], namespaces: Map[String, Reference], annotations: Map[String, Reference], modules: Map[String, NameIdentifier]) {

  def withValue(name: NameIdentifier): Scope = copy(values = values + (name.name -> Reference(name)))

  def ++(other: Scope): Scope = Scope(values ++ other.values, types ++ other.types, namespaces ++ other.namespaces, annotations ++ other.annotations, modules ++ other.modules)
}

object Scope {
  val empty = Scope(Map(), Map(), Map(), Map(), Map())
}

private class ScopeResolver(context: ParsingContext) {

  val references = new util.IdentityHashMap[AstNode, Reference]()

  val declared = new util.IdentityHashMap[AstNode, AstNode]()

  // The names visible at each node visited.
  val scopes = new util.IdentityHashMap[AstNode, Scope]()

  private val moduleScopes = mutable.HashMap[NameIdentifier, Option[Scope]]()

  private def error(message: String, location: WeaveLocation): Unit = {
    if (!context.skipVerification) {
      context.messageCollector.error(DefaultMessage(message, ScopePhaseCategory, "ScopeError"), location)
    }
  }

  /**
    * A `%dw` version above the language level of the context is an error.
    */
  private def checkVersion(directives: Seq[DirectiveNode]): Unit = {
    for (level <- context.languageLevel; v <- directives.collectFirst({ case v: VersionDirective => v })) {
      if (SVersion(v.major.toInt, v.minor.toInt) > level) {
        error(s"The version `${v.major}.${v.minor}` is above the language level `${level}`.", v.location())
      }
    }
  }

  /**
    * With the taint analysis on: a function of a sensitive module called with an insecure algorithm's name.
    */
  private def checkTaint(call: FunctionCallNode): Unit = call.function match {
    case v: VariableReferenceNode if context.cryptoTaintAnalysis =>
      Option(references.get(v)).flatMap(_.moduleSource).filter(context.cryptoSensitiveModules.contains).foreach(module => {
        call.args.args.collect({ case s: StringNode => s }).foreach(arg => {
          context.cryptoInsecureAlgorithms.find(_.equalsIgnoreCase(arg.value)).foreach(algorithm => {
            error(s"Insecure algorithm `${algorithm}` passed to `${module}::${v.variable.localName()}`.", arg.location())
          })
        })
      })
    case _ =>
  }

  /**
    * The inputs of the context, then everything `dw::Core` declares.
    */
  def rootScope(): Scope = {
    val inputs = Scope.empty.copy(values = context.implicitInputs.keys.map(name => name -> Reference(NameIdentifier(name))).toMap)
    val core = if (context.nameIdentifier == NameIdentifier.CORE_MODULE) None else moduleScope(NameIdentifier.CORE_MODULE)
    inputs ++ core.getOrElse(Scope.empty)
  }

  /**
    * The names a module declares, with the module as their source; None when it can't be found or parsed.
    */
  private def moduleScope(module: NameIdentifier): Option[Scope] = {
    moduleScopes.getOrElseUpdate(module, {
      context.moduleParserManager.parseModule(module, context).filter(_.hasResult()).map(result => {
        declarations(result.getResult().astNode.elements, Some(module))
      })
    })
  }

  private def declarations(directives: Seq[DirectiveNode], source: Option[NameIdentifier]): Scope = {
    directives.foldLeft(Scope.empty)((scope, directive) => {
      def ref(name: NameIdentifier) = {
        declared.put(name, directive)
        Reference(name, source)
      }
      directive match {
        case d: VarDirective => scope.copy(values = scope.values + (d.variable.name -> ref(d.variable)))
        case d: FunctionDirectiveNode => scope.copy(values = scope.values + (d.variable.name -> ref(d.variable)))
        case d: InputDirective => scope.copy(values = scope.values + (d.variable.name -> ref(d.variable)))
        case d: AnnotationDirectiveNode => scope.copy(annotations = scope.annotations + (d.nameIdentifier.name -> ref(d.nameIdentifier)))
        case d: TypeDirective => scope.copy(types = scope.types + (d.variable.name -> ref(d.variable)))
        case d: NamespaceDirective => scope.copy(namespaces = scope.namespaces + (d.prefix.name -> ref(d.prefix)))
        case _ => scope
      }
    })
  }

  /**
    * What the imports of a header bring in, each import that can't be resolved reported.
    */
  private def imports(directives: Seq[DirectiveNode]): Scope = {
    directives.collect({ case i: ImportDirective => i }).foldLeft(Scope.empty)((scope, directive) => {
      val module = directive.importedModule
      val libraries = context.componentManager.componentsOf(module)
      if (libraries.size > 1) {
        context.messageCollector.warning(DefaultMessage(s"Module `${module}` is declared by more than one library: ${libraries.map(_.name).mkString(", ")}.", ScopePhaseCategory, "ScopeWarning"), module.location())
      }
      moduleScope(module) match {
        case None =>
          // A module that is found but doesn't parse is told apart from one that isn't found.
          val moduleError = context.moduleParserManager.parseModule(module, context).flatMap(_.errorMessages.headOption)
          moduleError match {
            case Some((location, message)) =>
              error(s"Module `${module}` has errors: ${message.message} at ${location.startPosition.line}:${location.startPosition.column}.", module.location())
            case None =>
              error(s"Unable to resolve module: `${module}`.", module.location())
          }
          scope
        case Some(declared) if directive.subElements.isEmpty =>
          val alias = directive.alias.map(_.name).getOrElse(module.nameElements().last)
          scope.copy(modules = scope.modules + (alias -> module) + (module.name -> module))
        case Some(declared) =>
          directive.subElements.foldLeft(scope)((scope, element) => {
            val name = element.elementName.name
            val local = element.localName.name
            if (name == "*") {
              scope ++ declared
            } else if (Seq(declared.values, declared.types, declared.namespaces, declared.annotations).exists(_.contains(name))) {
              Scope(
                scope.values ++ declared.values.get(name).map(local -> _),
                scope.types ++ declared.types.get(name).map(local -> _),
                scope.namespaces ++ declared.namespaces.get(name).map(local -> _),
                scope.annotations ++ declared.annotations.get(name).map(local -> _),
                scope.modules)
            } else {
              error(s"`${name}` is not declared in module `${module}`.", element.location())
              scope
            }
          })
      }
    })
  }

  private def header(directives: Seq[DirectiveNode], scope: Scope): Scope = {
    val result = scope ++ imports(directives) ++ declarations(directives, None)
    directives.foreach(visit(_, result))
    result
  }

  /**
    * A qualified name `Strings::upper` or `dw::core::Strings::upper`: looked up in its module.
    */
  private def qualified(name: NameIdentifier, scope: Scope, of: Scope => Map[String, Reference]): Option[Reference] = {
    name.parent().flatMap(parent => {
      val module = scope.modules.getOrElse(parent.name, parent)
      moduleScope(module).flatMap(declared => of(declared).get(name.nameElements().last))
    })
  }

  private def resolve(node: AstNode, name: NameIdentifier, scope: Scope, of: Scope => Map[String, Reference], what: String): Unit = {
    val found = if (name.isLocalReference()) of(scope).get(name.name) else qualified(name, scope, of)
    found match {
      case Some(reference) => references.put(node, reference)
      case None => error(s"Unable to resolve $what: `${name}`.", node.location())
    }
  }

  def visit(node: AstNode, scope: Scope): Unit = {
    scopes.put(node, scope)
    resolveIn(node, scope)
  }

  private def resolveIn(node: AstNode, scope: Scope): Unit = node match {
    case d: DocumentNode =>
      checkVersion(d.header.directives)
      visit(d.root, header(d.header.directives, scope))
    case m: ModuleNode =>
      checkVersion(m.elements)
      header(m.elements, scope)
    case d: DoBlockNode =>
      visit(d.body, header(d.header.directives, scope))
    case _: ImportDirective =>
    // `native("provider::Name")`, the body of a function a module leaves to the runtime, names no declaration.
    case FunctionCallNode(VariableReferenceNode(NameIdentifier("native", None), _), _) =>
    case call: FunctionCallNode =>
      call.children().foreach(visit(_, scope))
      checkTaint(call)
    case f: FunctionNode =>
      // A parameter is visible in the defaults of the parameters after it, and in the body.
      val inner = f.params.paramList.foldLeft(scope)((s, param) => {
        param.children().filterNot(_ eq param.variable).foreach(visit(_, s))
        s.withValue(param.variable)
      })
      f.returnType.foreach(visit(_, scope))
      visit(f.body, inner)
    case p: PatternExpressionNode =>
      val inner = scope.withValue(p.name)
      p.children().foreach(visit(_, inner))
    case v: VariableReferenceNode =>
      resolve(v, v.variable, scope, _.values, "reference")
    case t: TypeReferenceNode =>
      if (!(t.variable.isLocalReference() && TypeLiteral.ALL.contains(t.variable.name))) {
        resolve(t, t.variable, scope, _.types, "type")
      }
      t.typeArguments.getOrElse(Seq()).foreach(visit(_, scope))
    case n: NamespaceNode =>
      resolve(n, n.prefix, scope, _.namespaces, "namespace prefix")
    case a: AnnotationNode =>
      // An annotation declared nowhere (`@Cached`) is no error: the processors find it by the name it is written with.
      val name = a.name
      val found = if (name.isLocalReference()) scope.annotations.get(name.name) else qualified(name, scope, _.annotations)
      found.foreach(references.put(a, _))
      a.args.foreach(_.args.foreach(arg => visit(arg.value, scope)))
    case _ =>
      node.children().foreach(visit(_, scope))
  }
}
