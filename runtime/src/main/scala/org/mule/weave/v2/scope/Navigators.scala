package org.mule.weave.v2.scope

import java.util

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.Scope

import scala.collection.JavaConverters._

/**
  * Finds the parent of a node of a tree (nodes are told apart by identity, not by equality).
  */
class AstNavigator(root: AstNode) {

  private val parents = new util.IdentityHashMap[AstNode, AstNode]()

  private def index(node: AstNode): Unit = node.children().foreach(child => {
    parents.put(child, node)
    index(child)
  })

  index(root)

  def parentOf(node: AstNode): Option[AstNode] = Option(parents.get(node))

  def documentNode: AstNode = root

  /**
    * The innermost node whose text holds the character offset (counted from 0); the end of a node's text counts
    * as inside it, so that a cursor just after a name finds the name.
    */
  def nodeAt(offset: Int): Option[AstNode] = {
    def contains(node: AstNode) = node.location().startPosition.index <= offset && offset <= node.location().endPosition.index
    def find(node: AstNode): Option[AstNode] = node.children().filter(contains).view.flatMap(find).headOption.orElse(Some(node))
    Some(root).filter(contains).flatMap(find)
  }
}

/**
  * The outermost scope of a tree, from which its nodes are reached.
  */
class RootScope(navigator: AstNavigator) {
  def astNavigator(): AstNavigator = navigator
}

/**
  * The declaration a reference resolves to: the name node where it is declared, and the module that declares
  * it when it is not the document itself. An input given by the context has a name node of its own.
  */
case class Reference(referencedNode: NameIdentifier, moduleSource: Option[NameIdentifier] = None) {

  /** The name to look it up by at run time: `dw::Core::map` for a name of a module, `x` for a local one. */
  def fullName: NameIdentifier = moduleSource.map(_.child(referencedNode.name)).getOrElse(referencedNode)
}

/**
  * The references of a tree, each resolved by the scope phase: `node` is a VariableReferenceNode,
  * TypeReferenceNode, NamespaceNode or AnnotationNode of the tree. `declarations` holds the directive that
  * declares each name of the headers it saw, the tree's and the imported modules', and `scopes` the names
  * visible at each node of the tree it visited.
  */
class ScopesNavigator(val rootNode: AstNode, references: util.IdentityHashMap[AstNode, Reference], declarations: util.IdentityHashMap[AstNode, AstNode] = new util.IdentityHashMap(),
                      scopes: util.IdentityHashMap[AstNode, Scope] = new util.IdentityHashMap()) {

  lazy val astNavigator: AstNavigator = new AstNavigator(rootNode)

  /** The scope of the whole tree. */
  lazy val rootScope: RootScope = new RootScope(astNavigator)

  def resolveReference(node: AstNode): Option[Reference] = Option(references.get(node))

  /**
    * The declaration the name of a reference (a variable, type, namespace or annotation) resolves to; None for
    * the name of a declaration.
    */
  def resolveVariable(name: NameIdentifier): Option[Reference] = astNavigator.parentOf(name).flatMap(resolveReference)

  /**
    * The names of the tree that refer to what a name declares, or, for the name of a reference, to what that
    * resolves to.
    */
  def resolveReferencedBy(name: NameIdentifier): Seq[Reference] = {
    val declaration = resolveVariable(name).map(_.referencedNode).getOrElse(name)
    references.asScala.toSeq.collect({
      case (node, reference) if reference.referencedNode eq declaration => node.children().collectFirst({ case n: NameIdentifier => Reference(n) })
    }).flatten.sortBy(_.referencedNode.location().startPosition.index)
  }

  /**
    * What declares the name a reference resolves to: a directive (of the tree or of a module), or the
    * parameter or pattern of the tree that names it.
    */
  def declarationOf(reference: Reference): Option[AstNode] = {
    Option(declarations.get(reference.referencedNode)).orElse(astNavigator.parentOf(reference.referencedNode))
  }

  /**
    * The names visible at a node: those of the nearest node, itself or an enclosing one, that the scope phase
    * visited.
    */
  def scopeOf(node: AstNode): Option[Scope] = Option(scopes.get(node)).orElse(astNavigator.parentOf(node).flatMap(scopeOf))
}
