/*
 * Runs TestCustomRunner over a tree of DataWeave tests written into a temporary folder, then
 * checks its exit code, reports and coverage. Each test script is paired with an expected-output
 * file of the same base name. A mismatch counts as a failure, and a script that doesn't compile
 * counts as an error. parseArgs gives Left with a configuration, or Right with a message that
 * begins with the problem found.
 */
package org.mule.weave.v2.module.test.runner

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import scala.annotation.meta.getter

class TestRunnerTest {

  // The meta-annotation puts @Rule on the generated getter, since JUnit needs the rule on a public
  // member and a Scala val's field is private.
  @(Rule@getter)
  val temporaryFolder = new TemporaryFolder()

  /**
   * Creates parent folders first, so nested paths can be written in one call.
   */
  private def file(path: String, content: String): File = {
    val f = new File(temporaryFolder.getRoot, path)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, content.getBytes(StandardCharsets.UTF_8))
    f
  }

  private def read(path: String): String = new String(Files.readAllBytes(new File(temporaryFolder.getRoot, path).toPath), StandardCharsets.UTF_8)

  @Test
  def runsOutputTestsAndWritesTheReportsAndCoverage(): Unit = {
    // greet on the first line is run by the tests. shout's body on the fourth line never runs, and
    // the coverage check relies on that.
    file("src/lib/Strings.dwl", "fun greet(n) = \"Hello \" ++ n\n\nfun shout(n) =\n  upper(n)\n")
    val script = "%dw 2.0\nimport greet from lib::Strings\noutput application/json\n---\n{hello: greet(\"Ann\")}\n"
    file("tests/lib/GreetTest.dwl", script)
    // Pretty-printed and ending in CRLF, yet it passes, because JSON output is compared as values.
    file("tests/lib/GreetTest.json", "{\n  \"hello\": \"Hello Ann\"\n}\r\n")
    file("tests/lib/BadTest.dwl", script)
    // Expects Hi where the script gives Hello Ann, which makes the one failure.
    file("tests/lib/BadTest.json", "{\"hello\": \"Hi\"}")
    // Structured outputs are compared as values: equal numbers written differently are equal.
    file("tests/lib/NumberTest.dwl", "output application/json\n---\n{gross: 121.00}")
    file("tests/lib/NumberTest.json", "{\"gross\": 121}")
    file("tests/lib/TextTest.dwl", "output text/plain\n---\n\"a\\nb\"")
    // The expected text has CRLF endings and a trailing newline, and still matches a\nb.
    file("tests/lib/TextTest.txt", "a\r\nb\r\n")
    // Doesn't compile, which makes the one error.
    file("tests/lib/BrokenTest.dwl", "%dw 2.0\n---\n{a: }")
    file("tests/lib/BrokenTest.json", "{}")
    // Not counted among the five tests.
    file("tests/lib/Helper.dwl", "fun h() = 1")
    val root = temporaryFolder.getRoot.getPath
    val runner = new TestCustomRunner
    // -R gives the test roots, -S the source roots, -r reporters as kind=dir, and -coverage the
    // sonar folder. html goes through -a instead. left.get takes the parsed configuration.
    val config = runner.parseArgs(Array("-R", s"$root/tests", "-S", s"$root/src", "-r", s"junit=$root/out", "-r", s"json=$root/out",
      "-a", s"html=$root/out", "-coverage", s"sonar=$root/out/coverage")).left.get
    // Exit code 1, since one test failed and one had an error.
    assertEquals(1, runner.run(config))
    Seq("GreetTest", "NumberTest").foreach(test => assertTrue(read(s"out/TEST-lib.$test.xml").contains("""tests="1" failures="0" errors="0"""")))
    assertTrue(read("out/TEST-lib.BadTest.xml").contains("""<failure message="Expected {&quot;hello&quot;:&quot;Hi&quot;} but got {&quot;hello&quot;:&quot;Hello Ann&quot;}"/>"""))
    assertTrue(read("out/TEST-lib.BrokenTest.xml").contains("<error message="))
    // Five tests: Greet, Bad, Number, Text and Broken.
    assertTrue(read("out/weave-test-results.json").startsWith("""{"tests": 5, "failures": 1, "errors": 1,"""))
    assertTrue(read("out/index.html").contains("Tests run: 5, Failures: 1, Errors: 1"))
    val coverage = read("out/coverage/sonar-coverage.xml")
    assertTrue(coverage, coverage.contains("""<lineToCover lineNumber="1" covered="true"/>""") && coverage.contains("""<lineToCover lineNumber="4" covered="false"/>"""))
    // Without the failing and the broken test, the run passes.
    new File(root, "tests/lib/BadTest.dwl").delete()
    new File(root, "tests/lib/BrokenTest.dwl").delete()
    // A configuration built directly, with only test and source roots and no reporters.
    assertEquals(0, runner.run(TestRunnerConfiguration(Seq(new File(root, "tests")), Seq(new File(root, "src")))))
  }

  @Test
  def badArgumentsGiveTheUsage(): Unit = {
    val runner = new TestCustomRunner
    // No arguments yields the usage text alone.
    assertEquals(Right(runner.usage), runner.parseArgs(Array()))
    // Only the start of each message is checked, and it names the problem.
    assertTrue(runner.parseArgs(Array("-R", "t", "-r", "xunit=o")).right.get.startsWith("Expected junit|json|html=<dir> after `-r` but got `xunit=o`."))
    assertTrue(runner.parseArgs(Array("-R")).right.get.startsWith("Missing folder after `-R`."))
    assertTrue(runner.parseArgs(Array("-R", "t", "--x")).right.get.startsWith("Unknown argument `--x`."))
  }
}
