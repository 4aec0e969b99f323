/*
 * Turns library descriptors to and from text in the language's own format, an object with a `name`
 * string and a `modules` array. A ComponentManager exposes the known libraries and finds those
 * that declare a given module. The default manager gets its list from a function on first access
 * and keeps it, while the composite one joins the lists of its managers on each call. The
 * companion builds a manager from every descriptor resource a resolver finds.
 */
package org.mule.weave.v2.parser.component

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.reader.AutoPersistedOutputStream
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceResolver

/**
  * A library of modules (a project, a jar): its name and the modules it declares.
  */
case class ComponentDescriptor(name: String, modules: Seq[NameIdentifier])

object ComponentDescriptor {

  /**
    * Where a library lists its modules, as `META-INF/dw-components.dwl`.
    */
  val DESCRIPTOR: NameIdentifier = NameIdentifier("META-INF::dw-components")

  private val DW = "application/dw"

  /**
    * The descriptor in the language's own format: `{name: "lib", modules: ["a::B"]}`.
    */
  def write(descriptor: ComponentDescriptor): String = {
    // Each write and read uses its own evaluation context, closed in the finally block even when
    // the conversion fails.
    implicit val ctx: EvaluationContext = EvaluationContext()
    try {
      val value = ObjectValue(Seq(
        KeyValuePair(KeyValue("name"), StringValue(descriptor.name)),
        KeyValuePair(KeyValue("modules"), ArrayValue(descriptor.modules.map(m => StringValue(m.name))))))
      // Option.get throws when no data format is registered for `application/dw`.
      val writer = DataFormatManager.byContentType(DW).get.writer(None)
      writer.startDocument(UnknownLocationCapable)
      writer.writeValue(value)
      writer.endDocument(UnknownLocationCapable)
      writer.close()
      // The writer is closed before its result is read back; the bytes are decoded as UTF-8, and
      // the stream is closed afterwards.
      val in = writer.result.asInstanceOf[AutoPersistedOutputStream].toInputStream
      try new String(in.readAllBytes(), StandardCharsets.UTF_8) finally in.close()
    } finally {
      ctx.close()
    }
  }

  def read(resource: WeaveResource): ComponentDescriptor = {
    implicit val ctx: EvaluationContext = EvaluationContext()
    try {
      val reader = DataFormatManager.byContentType(DW).get.reader(SourceProvider(new ByteArrayInputStream(resource.content().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
      // The top-level value must be an object. Its fields become a map from key name to value, so
      // when a key repeats, the last one wins.
      val fields = reader.read("descriptor").evaluate.asInstanceOf[ObjectSeq].toSeq().map(kv => kv._1.evaluate.name -> kv._2.evaluate).toMap
      // A missing `modules` field gives no modules. Each element's evaluated value, turned into
      // text with toString, becomes a module name.
      val modules = fields.get("modules").map(_.asInstanceOf[ArraySeq].toSeq().map(m => NameIdentifier(m.evaluate.toString))).getOrElse(Seq())
      // Without a `name` field, the resource's url names the library.
      ComponentDescriptor(fields.get("name").map(_.toString).getOrElse(resource.url()), modules)
    } finally {
      ctx.close()
    }
  }
}

/**
  * The libraries a compilation sees, and which of them declare a module.
  */
trait ComponentManager {

  def components: Seq[ComponentDescriptor]

  /**
   * Matches by NameIdentifier equality, so name and loader must both agree; gives an empty list
   * when no library declares the module.
   */
  def componentsOf(module: NameIdentifier): Seq[ComponentDescriptor] = components.filter(_.modules.contains(module))
}

class DefaultComponentManager(descriptors: () => Seq[ComponentDescriptor]) extends ComponentManager {
  /**
   * Computed on first access and then kept, so the descriptor resources are read once per manager.
   */
  override lazy val components: Seq[ComponentDescriptor] = descriptors()
}

class CompositeComponentManager(managers: Seq[ComponentManager]) extends ComponentManager {
  /**
   * Recomputed on every call, in the order of the managers.
   */
  override def components: Seq[ComponentDescriptor] = managers.flatMap(_.components)
}

object ComponentManager {

  /**
    * The libraries whose descriptor the resolver finds (every `META-INF/dw-components.dwl` of a class path).
    */
  def apply(resolver: WeaveResourceResolver): ComponentManager = new DefaultComponentManager(() => resolver.resolveAll(ComponentDescriptor.DESCRIPTOR).map(ComponentDescriptor.read))

  /**
   * Declares no libraries; a ParsingContext starts with this one.
   */
  val empty: ComponentManager = new DefaultComponentManager(() => Seq())
}
