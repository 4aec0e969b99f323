package org.mule.weave.v2.utils

import org.mule.weave.v2.ts._

/**
  * Writes a type as the language writes it: `{name: String, tags?: Array<String>}`, `String | Null`.
  */
object WeaveTypeEmitter {

  def toString(weaveType: WeaveType): String = weaveType match {
    case SimpleType(name) => name
    case ArrayType(of) => s"Array<${toString(of)}>"
    case UnionType(of) => of.map {
      // A union inside a union's member needs no parentheses; one inside an array's does, so it keeps them.
      case t: UnionType => s"(${toString(t)})"
      case t => toString(t)
    }.mkString(" | ")
    case ObjectType(properties, open) =>
      val fields = properties.map(p => s"${keyName(p.name)}${if (p.optional) "?" else ""}: ${toString(p.value)}")
      (if (open) fields :+ "_?: Any" else fields).mkString("{", ", ", "}")
    case FunctionType(params, returnType) =>
      params.map(p => (if (p.name.isEmpty) "" else s"${p.name}${if (p.optional) "?" else ""}: ") + toString(p.wtype)).mkString("(", ", ", s") -> ${toString(returnType)}")
  }

  // Names that aren't plain identifiers are quoted, as they would be in a script.
  private def keyName(name: String): String = {
    if (name.nonEmpty && (name.head.isLetter || name.head == '_') && name.forall(c => c.isLetterOrDigit || c == '_')) name
    else "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
  }
}
