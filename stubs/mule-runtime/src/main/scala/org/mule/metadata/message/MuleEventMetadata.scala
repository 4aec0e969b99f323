// Stand-in for the integration runtime's event metadata (org.mule.metadata.message.*): the types of an event's payload,
// attributes and variables, and the resolver an expression language gives for them.
package org.mule.metadata.message {

  import java.util.Optional

  import org.mule.metadata.api.model.MetadataFormat
  import org.mule.metadata.api.model.MetadataType
  import org.mule.metadata.api.model.ObjectFieldType
  import org.mule.metadata.api.model.ObjectType

  import scala.collection.JavaConverters._
  import scala.collection.mutable

  /**
   * Unlike the runtime's MessageMetadataType and MuleEventMetadataType, which are object types
   * themselves, this class and the one below are not MetadataTypes and only hold their parts.
   */
  class MessageMetadataType(payload: Option[MetadataType], attributes: Option[MetadataType]) {
    def getPayloadType(): Optional[MetadataType] = Optional.ofNullable(payload.orNull)

    def getAttributesType(): Optional[MetadataType] = Optional.ofNullable(attributes.orNull)

    override def toString: String = s"{payload: ${payload.getOrElse("?")}, attributes: ${attributes.getOrElse("?")}}"
  }

  class MuleEventMetadataType(message: MessageMetadataType, variables: ObjectType) {
    def getMessageType(): MessageMetadataType = message

    def getVariables(): ObjectType = variables

    override def toString: String = s"{message: $message, variables: $variables}"
  }

  class MessageMetadataTypeBuilder {
    private var payloadType: Option[MetadataType] = None
    private var attributesType: Option[MetadataType] = None

    def payload(metadataType: MetadataType): MessageMetadataTypeBuilder = {
      payloadType = Some(metadataType)
      this
    }

    def attributes(metadataType: MetadataType): MessageMetadataTypeBuilder = {
      attributesType = Some(metadataType)
      this
    }

    def build(): MessageMetadataType = new MessageMetadataType(payloadType, attributesType)
  }

  class MuleEventMetadataTypeBuilder {
    private val messageBuilder = new MessageMetadataTypeBuilder
    private val variables = mutable.LinkedHashMap[String, MetadataType]()

    def message(): MessageMetadataTypeBuilder = messageBuilder

    def addVariable(name: String, metadataType: MetadataType): MuleEventMetadataTypeBuilder = {
      variables.put(name, metadataType)
      this
    }

    def build(): MuleEventMetadataType = {
      val fields = variables.toSeq.map(v => new ObjectFieldType(v._1, v._2, true))
      new MuleEventMetadataType(messageBuilder.build(), new ObjectType(MetadataFormat.JAVA, fields.asJava))
    }
  }

  package el {

    /**
      * Tells which parts of an event an expression reads, and the type it gives.
      */
    trait ExpressionLanguageMetadataTypeResolver {
      def getInputType(expression: String, output: MetadataType, builder: MuleEventMetadataTypeBuilder, callback: ExpressionLanguageMetadataTypeResolver.MessageCallback): Unit

      def getOutputType(event: MuleEventMetadataType, expression: String, callback: ExpressionLanguageMetadataTypeResolver.MessageCallback): MetadataType
    }

    object ExpressionLanguageMetadataTypeResolver {

      trait MessageCallback {
        def warning(message: String): Unit

        def error(message: String): Unit
      }

    }

  }

}
