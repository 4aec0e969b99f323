// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.component.generator

import java.io.File

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.component.ComponentDescriptor
import org.mule.weave.v2.utils.WeaveFile

/**
  * Stand-in for the maker's component descriptor generator: the descriptor of a library names every module of
  * its source folder (`a/b/C.dwl` is `a::b::C`).
  */
object WeaveComponentDescriptorGenerator {

  def generateDescriptor(artifactId: String, sourceFolder: File): ComponentDescriptor = {
    ComponentDescriptor(artifactId, modules(sourceFolder, Seq()))
  }

  private def modules(folder: File, path: Seq[String]): Seq[NameIdentifier] = {
    Option(folder.listFiles()).map(_.toSeq.sortBy(_.getName)).getOrElse(Seq()).flatMap(file => {
      if (file.isDirectory) {
        modules(file, path :+ file.getName)
      } else if (file.getName.endsWith(WeaveFile.fileExtension)) {
        Seq(NameIdentifier((path :+ file.getName.stripSuffix(WeaveFile.fileExtension)).mkString(NameIdentifier.SEPARATOR)))
      } else {
        Seq()
      }
    })
  }
}
