// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.docs

/**
  * Stand-in for the maker's doc templates: how a module page and the index are written, and the folder and
  * extension of the pages.
  */
trait DocTemplateBundle {
  def name: String

  def extension: String

  def page(module: ModuleDoc): String

  def index(modules: Seq[ModuleDoc], intro: Option[String]): String
}

object DocTemplateBundles {

  private object Markdown extends DocTemplateBundle {

    override val name: String = "markdown"

    override val extension: String = ".md"

    override def page(module: ModuleDoc): String = {
      val sections = module.declarations.groupBy(_.kind).toSeq.sortBy(_._1).map({
        case (kind, declarations) =>
          s"## $kind\n\n" + declarations.map(d => s"### ${d.name}\n\n```dw\n${d.signature}\n```\n\n${d.doc}\n").mkString("\n")
      })
      (s"# ${module.name}\n\n" + sections.mkString("\n")).trim + "\n"
    }

    override def index(modules: Seq[ModuleDoc], intro: Option[String]): String = {
      "# Modules\n\n" + intro.map(_.trim + "\n\n").getOrElse("") + modules.map(m => s"- [${m.name}](${m.path}$extension)\n").mkString
    }
  }

  def markdown(): DocTemplateBundle = Markdown

  def templateByName(name: String, default: DocTemplateBundle): DocTemplateBundle = {
    Seq(Markdown).find(_.name.equalsIgnoreCase(name)).getOrElse(default)
  }
}
