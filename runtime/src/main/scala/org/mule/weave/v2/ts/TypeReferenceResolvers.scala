package org.mule.weave.v2.ts

import org.mule.weave.v2.parser.ast.header.directives.TypeDirective
import org.mule.weave.v2.parser.ast.types.TypeReferenceNode
import org.mule.weave.v2.scope.ScopesNavigator

/**
  * Finds the type a name in a type expression stands for (`T` of `type T = …`).
  */
trait WeaveTypeReferenceResolver {
  def resolve(reference: TypeReferenceNode): Option[WeaveType]
}

/**
  * Resolves a type name through the references the scope phase resolved: the `type` directive it names, in the
  * script or in a module. A type that names itself, directly or not, is Any where it comes back.
  */
class ScopeGraphTypeReferenceResolver(scope: ScopesNavigator) extends WeaveTypeReferenceResolver {

  private var resolving = Set[TypeDirective]()

  override def resolve(reference: TypeReferenceNode): Option[WeaveType] = {
    scope.resolveReference(reference).flatMap(scope.declarationOf).collect({
      case directive: TypeDirective if !resolving.contains(directive) =>
        resolving += directive
        try WeaveType(directive.typeExpression, this) finally resolving -= directive
    })
  }
}
