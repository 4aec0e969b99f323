package com.garletia.weave.compiler

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.IOException

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.Position
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.utils.WeaveFile

/**
  * Stand-in for the maker's binary compiler of scripts. A `.bdwl` file holds a header (magic and format version)
  * then the compiled tree, Java-serialized; the source text isn't stored, and is attached again when the tree
  * is read back.
  */
object WeaveBinaryCompiler {

  private val MAGIC = 0x44574243 // "DWBC"
  private val VERSION = 1

  /**
    * Writes the tree of `input` (a file under `sourceFolder`) to the same relative path under
    * `classesDirectory`, with the binary extension.
    */
  def toBinary(node: AstNode, input: File, sourceFolder: File, classesDirectory: File): File = {
    val relative = sourceFolder.getCanonicalFile.toPath.relativize(input.getCanonicalFile.toPath).toString
    val target = new File(classesDirectory, relative.stripSuffix(WeaveFile.fileExtension) + WeaveFile.binaryFileExtension)
    target.getParentFile.mkdirs()
    val out = new DataOutputStream(new FileOutputStream(target))
    try {
      out.writeInt(MAGIC)
      out.writeInt(VERSION)
      val objects = new ObjectOutputStream(out)
      objects.writeObject(node)
      objects.flush()
    } finally {
      out.close()
    }
    target
  }

  /**
    * Reads a tree written by toBinary; its locations point again into `resource`, named `identifier`.
    */
  def toAstNode(file: File, resource: WeaveResource, identifier: NameIdentifier): AstNode = {
    val in = new DataInputStream(new FileInputStream(file))
    try {
      if (in.readInt() != MAGIC || in.readInt() != VERSION) {
        throw new IOException(s"Not a binary script of version $VERSION: $file")
      }
      val node = new ObjectInputStream(in).readObject().asInstanceOf[AstNode]
      attach(node, () => resource.content(), identifier)
      node
    } finally {
      in.close()
    }
  }

  private def attach(node: AstNode, source: () => String, identifier: NameIdentifier): Unit = {
    val location = node.location()
    if (location != UnknownLocation) {
      def position(p: Position) = Position(p.index, p.line, p.column, source)
      node._location(WeaveLocation(position(location.startPosition), position(location.endPosition), identifier))
    }
    node.productIterator.foreach(field => nodes(field).foreach(attach(_, source, identifier)))
  }

  private def nodes(field: Any): Seq[AstNode] = field match {
    case n: AstNode => Seq(n)
    case s: Iterable[_] => s.toSeq.flatMap(nodes)
    case o: Option[_] => o.toSeq.flatMap(nodes)
    case _ => Seq()
  }
}
