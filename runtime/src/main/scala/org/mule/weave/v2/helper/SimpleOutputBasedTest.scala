package org.mule.weave.v2.helper

import java.io.File

import scala.collection.JavaConverters._

/**
  * This test inspect the resources folder searching for files with
  * .dwl and .json extension, then it group then by the basename of the file
  * so foo.dwl and foo.json are going to be a test called foo that expect that
  * running the transformation inside foo.dwl is going to generate foo.json
  */
trait SimpleOutputBasedTest {

  /**
   * Cuts at the last dot, so "a.b.dwl" gives "a.b".
   */
  def baseName(x: File) = x.getName.substring(0, x.getName.lastIndexOf("."))

  def scenarios: Seq[(String, File, File)] = {
    val folders = getFoldersForTest(getClass)

    folders.flatMap { folder =>
      val files = folder.listFiles().filter(acceptTest)
      // Each basename needs both a script and an expected file; head throws if either is missing.
      files.groupBy(baseName).
        map(entry => {
          (entry._1, entry._2.filter(_.getName.endsWith(scriptPostfix)).head, entry._2.filter(_.getName.endsWith(expectedPostfix)).head)
        })
    }.toSeq.sortBy(_._1)
  }

  def getFoldersForTest(testClass: Class[_]) = {
    val urls = testClass.getClassLoader.getResources(testClass.getPackage.getName.replaceAll("\\.", "/"))
    urls.asScala.flatMap { url =>
      // Only folders on disk are scanned; resources inside jars are skipped.
      if (url.getProtocol.startsWith("file")) {
        Some(new File(url.toURI))
      } else {
        None
      }
    }
  }

  def acceptTest(file: File): Boolean = {
    val fileName = file.getName
    val testsToRun = Option(System.getProperty("testToRun")) match {
      case Some(x) =>
        x.split(",")
      case None =>
        Array[String]()
    }
    // testToRun is a comma list matched as substrings, so "foo" also selects "foobar.dwl".
    val accepted = testsToRun.isEmpty || testsToRun.exists(x => fileName.contains(x))
    (fileName.endsWith(scriptPostfix) || fileName.endsWith(expectedPostfix)) && accepted
  }

  def scriptPostfix: String = ".dwl"

  def expectedPostfix: String = ".json"
}
