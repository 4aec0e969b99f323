// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.docs

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Optional

import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.DirectiveNode
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.ast.header.directives.TypeDirective
import org.mule.weave.v2.parser.ast.header.directives.VarDirective
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory
import org.mule.weave.v2.utils.WeaveFile

/**
  * What the docs say of one declaration of a module: its kind (`Functions`, `Variables`, `Types`), name,
  * signature as written, and its doc comment.
  */
case class DeclarationDoc(kind: String, name: String, signature: String, doc: String)

case class ModuleDoc(name: NameIdentifier, path: String, declarations: Seq[DeclarationDoc])

/**
  * Stand-in for the maker's docs generator: a page for each module of a source folder (its functions,
  * variables and types with their `/** */` comments and signatures) and an index, in the bundle's format.
  */
object WeaveDocsGenerator {

  def generate(bundle: DocTemplateBundle, sourceFolder: File, outputFolder: File, moduleDocs: Optional[File]): Unit = {
    val target = new File(outputFolder, bundle.name)
    val modules = moduleFiles(sourceFolder, Seq()).flatMap(m => document(m._1, m._2))
    modules.foreach(module => write(new File(target, module.path + bundle.extension), bundle.page(module)))
    val intro = if (moduleDocs.isPresent) Some(new String(Files.readAllBytes(moduleDocs.get().toPath), StandardCharsets.UTF_8)) else None
    write(new File(target, "index" + bundle.extension), bundle.index(modules, intro))
  }

  private def write(file: File, content: String): Unit = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, content.getBytes(StandardCharsets.UTF_8))
  }

  private def moduleFiles(folder: File, path: Seq[String]): Seq[(File, Seq[String])] = {
    Option(folder.listFiles()).map(_.toSeq.sortBy(_.getName)).getOrElse(Seq()).flatMap(file => {
      if (file.isDirectory) moduleFiles(file, path :+ file.getName)
      else if (file.getName.endsWith(WeaveFile.fileExtension)) Seq((file, path :+ file.getName.stripSuffix(WeaveFile.fileExtension)))
      else Seq()
    })
  }

  /**
    * None for a file that isn't a module (a mapping, or one that doesn't parse).
    */
  private def document(file: File, path: Seq[String]): Option[ModuleDoc] = {
    val name = NameIdentifier(path.mkString(NameIdentifier.SEPARATOR))
    val resource = WeaveResourceFactory.fromFile(file)
    val result = ModuleParser.parse(ModuleParser.parsingPhase, resource, ParsingContextFactory.createParsingContext(name))
    if (!result.hasResult()) {
      None
    } else {
      val source = resource.content()
      val directives = result.getResult().astNode.elements
      val declarations = directives.flatMap(directive => {
        def declaration(kind: String, name: NameIdentifier, body: Option[AstNode]) = {
          val end = body.map(_.location().startPosition.index).getOrElse(directive.location().endPosition.index)
          val signature = source.substring(start(directive), end).trim.stripSuffix("=").trim
          Some(DeclarationDoc(kind, name.name, signature, comment(source, directive.location().startPosition.index)))
        }
        directive match {
          case f: FunctionDirectiveNode => declaration("Functions", f.variable, Some(f.literal.body))
          case v: VarDirective => declaration("Variables", v.variable, Some(v.value))
          case t: TypeDirective => declaration("Types", t.variable, None)
          case _ => None
        }
      })
      Some(ModuleDoc(name, path.mkString("/"), declarations))
    }
  }

  /**
    * Where a directive's own text starts: after its annotations.
    */
  private def start(directive: DirectiveNode): Int = {
    directive.codeAnnotations.lastOption.map(_.location().endPosition.index).getOrElse(directive.location().startPosition.index)
  }

  /**
    * The `/** */` comment that ends just before `index` (with only white space between), its lines stripped of
    * their leading `*`.
    */
  private def comment(source: String, index: Int): String = {
    val before = source.substring(0, index)
    val end = before.lastIndexOf("*/")
    val begin = if (end < 0) -1 else before.lastIndexOf("/**", end)
    if (begin < 0 || before.substring(end + 2).trim.nonEmpty) {
      ""
    } else {
      before.substring(begin + 3, end).split("\n").map(_.trim.stripPrefix("*").trim).mkString("\n").trim
    }
  }
}
