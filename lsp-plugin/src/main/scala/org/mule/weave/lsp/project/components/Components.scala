package org.mule.weave.lsp.project.components

import java.io.File
import java.nio.file.Files


import org.mule.weave.extension.api.component.WeaveComponent
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure
import org.mule.weave.lsp.utils.URLUtils
import org.mule.weave.lsp.utils.WeaveDirectoryUtils
import org.mule.weave.v2.agent.commons.dto.FileElement
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormatManager

/**
  * Where a project keeps the sample data of its scripts.
  */
trait SampleDataComponent extends WeaveComponent {

  /**
    * The folder of the script's samples (one folder per scenario inside).
    */
  def sampleDataFolder(scriptName: String): File
}

/**
  * A set of sample inputs (`inputs/<name>.<ext>`) of a script.
  */
case class Scenario(file: File) {

  def name(): String = file.getName

  def inputs(): Array[File] = Option(WeaveDirectoryUtils.inputsFolder(file).listFiles()).getOrElse(Array[File]()).filter(_.isFile).sortBy(_.getName)

  /**
    * Each input named after its file's base name, in the format of its extension.
    */
  def inputElements(): Array[FileElement] = {
    implicit val ctx: EvaluationContext = EvaluationContext()
    inputs().map(input => {
      val name = input.getName
      val dot = name.lastIndexOf('.')
      val mimeType = DataFormatManager.byExtension(name.substring(dot max 0)).map(_.defaultMimeType.toString).getOrElse("application/json")
      FileElement(if (dot > 0) name.substring(0, dot) else name, Files.readAllBytes(input.toPath), mimeType)
    })
  }
}

object ProjectStructureHelper {

  /**
    * Whether the uri is the descriptor (`pom.xml` …) of one of the modules.
    */
  def isAProjectDescriptorFile(uri: String, structure: WeaveProjectStructure): Boolean = {
    URLUtils.toFile(uri).exists(file => structure.modules().exists(_.descriptors().values().stream().anyMatch(d => d.getAbsoluteFile == file.getAbsoluteFile)))
  }

  /**
    * The source folders of every module.
    */
  def sourceFolders(structure: WeaveProjectStructure): Array[File] = structure.modules().flatMap(_.roots().flatMap(_.sources()))
}
