package org.mule.weave.v2.editor

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ChainedWeaveResourceResolver
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceResolver

/**
  * A script or module as the editor's tools see it: the file system it belongs to, its url and content, and
  * the name it is imported by.
  */
trait VirtualFile {

  def fs(): VirtualFileSystem

  def url(): String

  def read(): String

  def getNameIdentifier: NameIdentifier

  def asResource(): WeaveResource = WeaveResource(url(), read())
}

/**
  * The files the tools can see; its resolver serves them to the module loaders by name.
  */
trait VirtualFileSystem {

  /**
    * The file at the url, or null.
    */
  def file(url: String): VirtualFile

  def asResourceResolver(): WeaveResourceResolver

  /**
    * Has the listener told of each file whose content changes; a file system whose files don't change tells
    * nothing.
    */
  def changeListener(listener: VirtualFile => Unit): Unit = {}
}

/**
  * The files of the first file system, then those of the second.
  */
class CompositeFileSystem(first: VirtualFileSystem, second: VirtualFileSystem) extends VirtualFileSystem {

  override def file(url: String): VirtualFile = Option(first.file(url)).getOrElse(second.file(url))

  override def asResourceResolver: WeaveResourceResolver = new ChainedWeaveResourceResolver(Seq(first.asResourceResolver, second.asResourceResolver))

  override def changeListener(listener: VirtualFile => Unit): Unit = {
    first.changeListener(listener)
    second.changeListener(listener)
  }
}
