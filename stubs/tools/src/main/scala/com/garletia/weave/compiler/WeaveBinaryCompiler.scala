// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.compiler

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.io.OutputStream
import java.lang.reflect.Modifier

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.Position
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.utils.WeaveFile

/**
  * Stand-in for the maker's binary compiler of scripts. A `.bdwl` file holds a header (magic and format version)
  * then the compiled tree, Java-serialized: each location as its line, column and index only (the source text
  * isn't stored and is attached again when the tree is read back), each Scala `object` as its name.
  */
object WeaveBinaryCompiler {

  private val MAGIC = 0x44574243 // "DWBC"
  private val VERSION = 1

  private case class ObjectRef(className: String)

  private case class LocationRef(start: (Int, Int, Int), end: (Int, Int, Int))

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
      val objects = new TreeOutputStream(out)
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
      new TreeInputStream(in, () => resource.content(), identifier).readObject().asInstanceOf[AstNode]
    } finally {
      in.close()
    }
  }

  private def isObject(value: AnyRef): Boolean = {
    value.getClass.getName.endsWith("$") && value.getClass.getDeclaredFields.exists(f => f.getName == "MODULE$" && Modifier.isStatic(f.getModifiers))
  }

  private class TreeOutputStream(out: OutputStream) extends ObjectOutputStream(out) {
    enableReplaceObject(true)

    override def replaceObject(value: AnyRef): AnyRef = value match {
      case o if o != null && isObject(o) => ObjectRef(o.getClass.getName)
      case l: WeaveLocation => LocationRef(position(l.startPosition), position(l.endPosition))
      case _ => value
    }

    private def position(p: Position) = (p.index, p.line, p.column)
  }

  private class TreeInputStream(in: InputStream, source: () => String, identifier: NameIdentifier) extends ObjectInputStream(in) {
    enableResolveObject(true)

    override def resolveClass(desc: ObjectStreamClass): Class[_] = {
      try Class.forName(desc.getName, false, WeaveBinaryCompiler.getClass.getClassLoader) catch {
        case _: ClassNotFoundException => super.resolveClass(desc)
      }
    }

    override def resolveObject(value: AnyRef): AnyRef = value match {
      case ObjectRef(className) => Class.forName(className, true, WeaveBinaryCompiler.getClass.getClassLoader).getField("MODULE$").get(null)
      case LocationRef(start, end) => WeaveLocation(position(start), position(end), identifier)
      case _ => value
    }

    private def position(p: (Int, Int, Int)) = Position(p._1, p._2, p._3, source)
  }
}
