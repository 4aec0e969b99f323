package org.mule.weave.v2.module.test.runner

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.mule.weave.v2.interpreted.NodeExecutionListener
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.reader.AutoPersistedOutputStream
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.exception.LocatableException
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.parser.phase.ModuleParsingPhasesManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.runtime.ExecutableWeaveHelper
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.SPIBasedModuleLoaderProvider
import org.mule.weave.v2.sdk.WeaveResourceFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * What a run is given: the folders of tests (`-R`), the source folders whose modules the tests import (`-S`),
  * the reports to write, each kind with its folder (`-r junit=<dir>`, `-r json=<dir>`, `-a html=<dir>`), and the
  * coverage report of the source modules (`-coverage html=<dir>` or `-coverage sonar=<dir>`).
  */
case class TestRunnerConfiguration(testFolders: Seq[File], sourceFolders: Seq[File], reports: Seq[(String, File)] = Seq(), coverage: Option[(String, File)] = None)

/**
  * The outcome of one test: PASS, FAIL or ERROR, with what went wrong for the last two.
  */
case class TestResult(suite: String, name: String, status: String, message: String, time: Long)

/**
  * Records the lines of each module that ran (the coverage of the source modules).
  */
class CoverageListener extends NodeExecutionListener {
  val executed: mutable.Set[(String, Int)] = mutable.HashSet()

  override def onExecution(node: AstNode): Unit = {
    executed += ((node.location().resourceName.name, node.location().startPosition.line))
  }
}

/**
  * Runs a project's output tests: each script `X.dwl` of a test folder beside its expected output `X.<ext>`
  * (json, xml, csv, txt …). A test passes when what the script writes equals the expected file: structured
  * formats compared as values (both sides read, so that `121` and `121.00` are equal; a failure shows them written in the expected file's format), text with its
  * line ends normalised. A script that doesn't compile or fails is an error; a `.dwl` with no expected file is no test.
  */
class TestCustomRunner {

  val usage: String =
    """Usage: TestRunner -R <testFolder>... [-S <sourceFolder>...] [-r junit=<dir>] [-r json=<dir>] [-a html=<dir>] [-coverage html|sonar=<dir>]"""

  def parseArgs(args: Array[String]): Either[TestRunnerConfiguration, String] = {
    var config = TestRunnerConfiguration(Seq(), Seq())
    val it = args.iterator
    def kindAndFolder(flag: String, kinds: Seq[String]): Either[(String, File), String] = {
      if (!it.hasNext) return Right(s"Missing value after `$flag`.\n$usage")
      val value = it.next()
      val kind = value.takeWhile(_ != '=')
      if (kinds.contains(kind) && value.length > kind.length + 1) Left(kind -> new File(value.substring(kind.length + 1)))
      else Right(s"Expected ${kinds.mkString("|")}=<dir> after `$flag` but got `$value`.\n$usage")
    }
    while (it.hasNext) {
      it.next() match {
        case flag@("-R" | "-S") =>
          if (!it.hasNext) return Right(s"Missing folder after `$flag`.\n$usage")
          val folder = new File(it.next())
          config = if (flag == "-R") config.copy(testFolders = config.testFolders :+ folder) else config.copy(sourceFolders = config.sourceFolders :+ folder)
        case flag@("-r" | "-a") => kindAndFolder(flag, Seq("junit", "json", "html")) match {
          case Left(report) => config = config.copy(reports = config.reports :+ report)
          case Right(message) => return Right(message)
        }
        case "-coverage" => kindAndFolder("-coverage", Seq("html", "sonar")) match {
          case Left(report) => config = config.copy(coverage = Some(report))
          case Right(message) => return Right(message)
        }
        case other => return Right(s"Unknown argument `$other`.\n$usage")
      }
    }
    if (config.testFolders.isEmpty) Right(usage) else Left(config)
  }

  /**
    * Runs every test, prints a line for each and the totals, writes the reports, and gives 0 when all passed, else 1.
    */
  def run(config: TestRunnerConfiguration): Int = {
    // Modules come from the source and test folders first, then from the class path (dw::Core, dependencies).
    val folders = new URLClassLoader((config.sourceFolders ++ config.testFolders).map(_.toURI.toURL).toArray, null)
    val modules = ModuleParsingPhasesManager(ModuleLoaderManager(Seq(ModuleLoader(new ClassLoaderWeaveResourceResolver(() => folders)),
      ModuleLoader(ClassLoaderWeaveResourceResolver())), SPIBasedModuleLoaderProvider))
    val listener = new CoverageListener
    val serviceManager = if (config.coverage.isDefined) ServiceManager(customService = Map(classOf[NodeExecutionListener] -> listener)) else ServiceManager()
    val results = config.testFolders.flatMap(tests).map({ case (suite, script, expected) =>
      val result = runTest(suite, script, expected, modules, serviceManager)
      println(s"[${result.status}] ${result.suite}" + (if (result.message.isEmpty) "" else s": ${result.message}"))
      result
    })
    val failures = results.count(_.status == "FAIL")
    val errors = results.count(_.status == "ERROR")
    println(s"Tests run: ${results.size}, Failures: $failures, Errors: $errors")
    config.reports.foreach({ case (kind, folder) => TestReports.write(kind, folder, results) })
    config.coverage.foreach({ case (kind, folder) =>
      TestReports.writeCoverage(kind, folder, config.sourceFolders.flatMap(f => scripts(f).map(s => (moduleName(f, s), s))), listener.executed.toSet, modules)
    })
    folders.close()
    if (failures + errors == 0) 0 else 1
  }

  private def scripts(folder: File): Seq[File] = {
    if (!folder.isDirectory) Seq() else {
      val stream = Files.walk(folder.toPath)
      try stream.iterator().asScala.map(_.toFile).filter(f => f.isFile && f.getName.endsWith(".dwl")).toList.sortBy(_.getPath) finally stream.close()
    }
  }

  private def moduleName(folder: File, script: File): String = {
    folder.toPath.relativize(script.toPath).iterator().asScala.map(_.toString).mkString("::").stripSuffix(".dwl")
  }

  /**
    * Each script of the folder that has an expected output beside it, with its suite name (`a::b::X`).
    */
  private def tests(folder: File): Seq[(String, File, File)] = scripts(folder).flatMap(script => {
    val base = script.getName.stripSuffix(".dwl") + "."
    val expected = Option(script.getParentFile.listFiles()).toSeq.flatten.filter(f => f.isFile && f.getName.startsWith(base) && !f.getName.endsWith(".dwl") && f.getName.indexOf('.', base.length) < 0)
    expected.sortBy(_.getName).headOption.map(e => (moduleName(folder, script), script, e))
  })

  private def runTest(suite: String, script: File, expected: File, modules: ModuleParserManager, serviceManager: ServiceManager): TestResult = {
    val start = System.currentTimeMillis()
    implicit val ctx: EvaluationContext = EvaluationContext(serviceManager)
    val (status, message) = try {
      val compiled = WeaveCompiler.compile(WeaveResourceFactory.fromFile(script), ParsingContext(NameIdentifier(suite), modules))
      if (compiled.hasErrors()) {
        ("ERROR", compiled.errorMessages.map(m => m._2.message + at(m._1)).mkString("; "))
      } else {
        val expectedFormat = ExecutableWeaveHelper.dataFormatOf(expected).filter(_.name() != "text")
        val executable = compiled.getResult().executable
        executable.closeAfterExecution(false)
        val result = executable.execute(Map(), defaultOutputMimeType = expectedFormat.map(_.name()).getOrElse("text/plain"), ctx = ctx)
        val expectedBytes = Files.readAllBytes(expected.toPath)
        expectedFormat match {
          case Some(format) =>
            val (actual, expectedValue) = (read(result.getBytes, ExecutableWeaveHelper.dataFormat(result.mimeType, UnknownLocationCapable)), read(expectedBytes, format))
            if (actual.equals(expectedValue)) ("PASS", "") else ("FAIL", s"Expected ${write(expectedValue, format)} but got ${write(actual, format)}")
          case None =>
            val (actualText, expectedText) = (normalise(result.getContentAsString), normalise(new String(expectedBytes, StandardCharsets.UTF_8)))
            if (actualText == expectedText) ("PASS", "") else ("FAIL", s"Expected $expectedText but got $actualText")
        }
      }
    } catch {
      case e: LocatableException => ("ERROR", e.message + at(e.location))
      case e: Exception => ("ERROR", String.valueOf(e.getMessage))
    } finally {
      ctx.close()
    }
    TestResult(suite, suite.split("::").last, status, message, System.currentTimeMillis() - start)
  }

  private def at(location: Location): String = location match {
    case l: WeaveLocation if l.startPosition.line > 0 => s" at ${l.resourceName.name}:${l.startPosition.line}:${l.startPosition.column}"
    case _ => ""
  }

  private def normalise(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n').reverse.dropWhile(_ == '\n').reverse

  private def read(bytes: Array[Byte], format: DataFormat[_, _])(implicit ctx: EvaluationContext): Value[_] = {
    format.reader(SourceProvider(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)).read("payload")
  }

  /**
    * A value written in a format on one line, where the format can.
    */
  private def write(value: Value[_], writeWith: DataFormat[_, _])(implicit ctx: EvaluationContext): String = {
    val writer = writeWith.writer(None)
    try {
      if (writeWith.writerOptions().contains("indent")) writer.setOption(UnknownLocation, "indent", false)
      writer.startDocument(UnknownLocationCapable)
      writer.writeValue(value)
      writer.endDocument(UnknownLocationCapable)
      writer.result match {
        case buffer: AutoPersistedOutputStream => normalise(new String(buffer.toInputStream.readAllBytes(), StandardCharsets.UTF_8))
        case other => String.valueOf(other)
      }
    } finally {
      writer.close()
    }
  }
}
