package org.mule.weave.v2.utils

import org.mule.weave.v2.ts._

/**
  * Writes a type as the language writes it: `{name: String, tags?: Array<String>}`, `String | Null`.
  */
object WeaveTypeEmitter {

  def toString(weaveType: WeaveType): String = toString(weaveType, prettyPrint = false, paramNames = true)

  /**
    * With `prettyPrint`, each field of an object type on a line of its own, indented by its depth; with
    * `paramNames`, the names of a function's parameters (`(n: Number) -> Number`, else `(Number) -> Number`).
    */
  def toString(weaveType: WeaveType, prettyPrint: Boolean, paramNames: Boolean, indent: String = ""): String = weaveType match {
    case SimpleType(name) => name
    case ArrayType(of) => s"Array<${toString(of, prettyPrint, paramNames, indent)}>"
    case UnionType(of) => of.map {
      // A union inside a union's member needs no parentheses; one inside an array's does, so it keeps them. A
      // function type keeps them too, or its result would take in the members after it.
      case t@(_: UnionType | _: FunctionType) => s"(${toString(t, prettyPrint, paramNames, indent)})"
      case t => toString(t, prettyPrint, paramNames, indent)
    }.mkString(" | ")
    case ObjectType(properties, open) =>
      val inner = if (prettyPrint) indent + "  " else indent
      val fields = properties.map(p => s"${keyName(p.name)}${if (p.optional) "?" else ""}: ${toString(p.value, prettyPrint, paramNames, inner)}")
      val all = if (open) fields :+ "_?: Any" else fields
      if (prettyPrint && all.nonEmpty) all.mkString(s"{\n$inner", s",\n$inner", s"\n$indent}") else all.mkString("{", ", ", "}")
    case FunctionType(params, returnType) =>
      params.map(p => (if (p.name.isEmpty || !paramNames) "" else s"${p.name}${if (p.optional) "?" else ""}: ") + toString(p.wtype, prettyPrint, paramNames, indent))
        .mkString("(", ", ", s") -> ${toString(returnType, prettyPrint, paramNames, indent)}")
  }

  // Names that aren't plain identifiers are quoted, as they would be in a script.
  private def keyName(name: String): String = {
    if (name.nonEmpty && (name.head.isLetter || name.head == '_') && name.forall(c => c.isLetterOrDigit || c == '_')) name
    else "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
  }
}
