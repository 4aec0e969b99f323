// Stand-in for the integration runtime's metadata model (org.mule.metadata.api.*): the types its tools show for
// the values of an event, each in a format (json, java …).
package org.mule.metadata.api.model {

  /**
    * A format of typed data: an id, a label and the mime types it stands for.
    */
  class MetadataFormat(id: String, label: String, validMimeTypes: Array[String]) {
    def getId(): String = id

    override def toString: String = id
  }

  object MetadataFormat {
    val JAVA = new MetadataFormat("java", "Java", Array("application/java"))
  }

  /**
    * A type; its text is the language's notation of types: `String`, `Array<Number>`, `{a: String, b?: Number}`.
    */
  trait MetadataType {
    def getMetadataFormat(): MetadataFormat
  }

  /**
    * A type known by its name: Any, Nothing, Null, String, Number, Boolean, Binary, Date, DateTime …
    */
  class SimpleType(format: MetadataFormat, name: String) extends MetadataType {
    def getMetadataFormat(): MetadataFormat = format

    def getName(): String = name

    override def toString: String = name
  }

  class ArrayType(format: MetadataFormat, itemType: MetadataType) extends MetadataType {
    def getMetadataFormat(): MetadataFormat = format

    def getType(): MetadataType = itemType

    override def toString: String = s"Array<$itemType>"
  }

  class ObjectFieldType(key: String, value: MetadataType, required: Boolean) {
    def getKey(): String = key

    def getValue(): MetadataType = value

    def isRequired(): Boolean = required

    override def toString: String = s"$key${if (required) "" else "?"}: $value"
  }

  class ObjectType(format: MetadataFormat, fields: java.util.List[ObjectFieldType]) extends MetadataType {
    def getMetadataFormat(): MetadataFormat = format

    def getFields(): java.util.List[ObjectFieldType] = fields

    override def toString: String = scala.collection.JavaConverters.asScalaBuffer(fields).mkString("{", ", ", "}")
  }

  class UnionType(format: MetadataFormat, types: java.util.List[MetadataType]) extends MetadataType {
    def getMetadataFormat(): MetadataFormat = format

    def getTypes(): java.util.List[MetadataType] = types

    override def toString: String = scala.collection.JavaConverters.asScalaBuffer(types).mkString(" | ")
  }

}

package org.mule.metadata.api.builder {

  import org.mule.metadata.api.model.MetadataFormat
  import org.mule.metadata.api.model.MetadataType
  import org.mule.metadata.api.model.SimpleType

  class TypeBuilder(build: () => MetadataType) {
    def build(): MetadataType = build.apply()
  }

  class BaseTypeBuilder(format: MetadataFormat) {
    def anyType(): TypeBuilder = new TypeBuilder(() => new SimpleType(format, "Any"))

    def nothingType(): TypeBuilder = new TypeBuilder(() => new SimpleType(format, "Nothing"))
  }

  object BaseTypeBuilder {
    def create(format: MetadataFormat): BaseTypeBuilder = new BaseTypeBuilder(format)
  }

}
