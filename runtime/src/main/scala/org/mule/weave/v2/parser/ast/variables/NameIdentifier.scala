/*
 * Names modules and their members as `::`-joined paths, with an optional loader prefix. Splitting,
 * parent and child build new identifiers from the path text and keep the loader, except localName.
 * The companion holds the separator and the names of standard modules.
 */
package org.mule.weave.v2.parser.ast.variables

import org.mule.weave.v2.api.tooling.location.ResourceIdentifier
import org.mule.weave.v2.parser.ast.AstNode

/**
  * A name, possibly qualified by its module (`dw::core::Strings::upper`), and the module loader that
  * provides it (`java!`), if any.
  */
case class NameIdentifier(name: String, loader: Option[String] = None) extends AstNode with ResourceIdentifier {

  override def getFQNIdentifier: String = name

  override def children(): Seq[AstNode] = Seq()

  /**
    * The parts of the name: `dw::Core::map` gives `dw`, `Core` and `map`.
    */
  def nameElements(): Array[String] = name.split(NameIdentifier.SEPARATOR)

  /**
   * Keeps only the last part and drops the loader: `java!a::B` gives `B`.
   */
  def localName(): NameIdentifier = NameIdentifier(nameElements().last)

  def isLocalReference(): Boolean = !name.contains(NameIdentifier.SEPARATOR)

  /**
    * The module part: `dw::Core::map` gives `dw::Core`.
    */
  def parent(): Option[NameIdentifier] = {
    val elements = nameElements()
    // A name of a single part has no parent: `map` gives None.
    if (elements.length > 1) Some(NameIdentifier(elements.init.mkString(NameIdentifier.SEPARATOR), loader)) else None
  }

  /**
   * The name ends with a colon, so Scala binds it to the right: `"dw" :: NameIdentifier("Core")`
   * gives `dw::Core`.
   */
  def ::(prefix: String): NameIdentifier = NameIdentifier(prefix + NameIdentifier.SEPARATOR + name, loader)

  def child(name: String): NameIdentifier = NameIdentifier(this.name + NameIdentifier.SEPARATOR + name, loader)

  /**
   * Written as `loader!name`, as in `java!java::lang::String`; without a loader, just the name.
   */
  override def toString: String = loader.map(_ + "!").getOrElse("") + name
}

object NameIdentifier {

  val SEPARATOR = "::"

  val CORE_MODULE = NameIdentifier("dw::Core")
  val SYSTEM_MODULE = NameIdentifier("dw::System")
  val RUNTIME_MODULE = NameIdentifier("dw::Runtime")
  val ARRAYS_MODULE = NameIdentifier("dw::core::Arrays")
  val OBJECTS_MODULE = NameIdentifier("dw::core::Objects")
  val CRYPTO_MODULE = NameIdentifier("dw::Crypto")
  val DATA_FORMAT_MODULE = NameIdentifier("dw::extension::DataFormat")

  private val ANONYMOUS_NAME = "anonymous"

  def anonymous(): NameIdentifier = NameIdentifier(ANONYMOUS_NAME)
}
