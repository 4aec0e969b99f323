package org.mule.weave.v2.el

import org.mule.runtime.api.message.Message
import org.mule.weave.v2.grammar.literals.TypeLiteral
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.pojo.reader.JavaValueMapper
import org.mule.weave.v2.parser.ast.types._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

class MuleMessageValueMapper extends JavaValueMapper {

  override def javaType: Class[_] = classOf[Message]

  /**
   * The cast throws for anything that is not a Message. The value's own runtime class is used, not
   * javaType.
   */
  override def map(value: Any, loc: () => String): Value[_] = new MuleMessageValue(value.asInstanceOf[Message], value.getClass, loc)

  /**
   * Takes a type and generated the type node equivalent to it
   *
   * @param clazz the input type
   * @return a AstNode that is the weave type equivalent of the input java type
   */
  override def typeNode(clazz: Class[_]): WeaveTypeNode = {
    // clazz is ignored. Every Message is typed as an object with required payload and attributes
    // keys, both of type Any.
    ObjectTypeNode(
      Seq(
        KeyValueTypeNode(KeyTypeNode(NameTypeNode(Some("payload"))), TypeReferenceNode(NameIdentifier(TypeLiteral.ANY_TYPE_NAME)), optional = false, nameAsAny = true),
        KeyValueTypeNode(KeyTypeNode(NameTypeNode(Some("attributes"))), TypeReferenceNode(NameIdentifier(TypeLiteral.ANY_TYPE_NAME)), optional = false, nameAsAny = true)
      ))
  }
}
