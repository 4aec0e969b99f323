/*
 * Parses each .dwl file under the DataWeave source folder and fails the build when any parse
 * reports errors. execute starts a depth-first walk in validate. For each file, validate builds a
 * module name from the folder path and hands it to parse. parse logs every error and warning with
 * its location and returns an error count. The counts are summed back up to execute, and nothing
 * is written to disk.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.FileUtils;
import org.mule.weave.v2.parser.DocumentParser;
import org.mule.weave.v2.parser.Message;
import org.mule.weave.v2.parser.ast.AstNode;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.parser.location.WeaveLocation;
import org.mule.weave.v2.parser.phase.ParsingContext;
import org.mule.weave.v2.parser.phase.ParsingResult;
import org.mule.weave.v2.parser.phase.PhaseResult;
import org.mule.weave.v2.sdk.ParsingContextFactory;
import org.mule.weave.v2.sdk.WeaveResourceFactory;

import scala.Option;
import scala.Tuple2;
import scala.collection.Iterator;

@Mojo(name = "compile", defaultPhase = LifecyclePhase.COMPILE,
    requiresDependencyCollection = ResolutionScope.COMPILE_PLUS_RUNTIME,
    requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME,
    executionStrategy = "always"
)
@Execute(goal = "compile")
public class DataWeaveCompileMojo extends AbstractMojo {

  @Parameter(property = "project", required = true, readonly = true)
  private MavenProject project;

  /**
   * The default is a dw folder beside the Java source folder, reached through the parent; a
   * missing folder yields zero files and so a passing build.
   */
  @Parameter(defaultValue = "${project.build.sourceDirectory}/../dw", required = true, readonly = true)
  private File sourceDir;

  public void execute() throws MojoExecutionException, MojoFailureException {
    getLog().info("Start Compiling DataWeave " + project.getName());
    // The empty prefix marks the root, so top-level files get a module name with no leading part.
    int numberOfError = validate(sourceDir, "");
    if (numberOfError > 0) {
      throw new MojoFailureException("Compilation failure.  " + numberOfError + " errors found.");
    }
  }

  private int validate(File sourceDir, String name) {
    int errors = 0;
    // listFiles gives null when the path is missing or not a directory; the empty array turns that
    // into zero errors instead of a NullPointerException.
    File[] child = Optional.ofNullable(sourceDir.listFiles()).orElse(new File[0]);

    for (File f : child) {
      getLog().info("Compiling " + f.getAbsolutePath());
      // Only the .dwl extension is parsed; other regular files are passed over without counting.
      if ("dwl".equals(FileUtils.extension(f.getName()))) {
        String basename = FileUtils.basename(f.getName());
        // For dw/foo/Bar.dwl the identifier is foo, the separator, then Bar, since basename drops
        // the extension.
        errors += parse(NameIdentifier.apply(nameIdentifier(name, basename), Option.empty()), f);
      } else if (f.isDirectory()) {
        errors += validate(f, nameIdentifier(name, f.getName()));
      }
    }
    return errors;
  }

  /**
   * Appends one segment using the parser's separator; with an empty prefix the segment stands
   * alone, so no leading separator appears.
   */
  private String nameIdentifier(String name, String moduleName) {
    if (name.isEmpty()) {
      return moduleName;
    }
    return name + NameIdentifier.SEPARATOR() + moduleName;
  }

  public int parse(NameIdentifier identifier, File file) {
    DocumentParser documentParser = new DocumentParser(15);
    ParsingContext parsingContext = ParsingContextFactory.createParsingContext(identifier);
    final PhaseResult<ParsingResult<AstNode>> parse = documentParser.parse(WeaveResourceFactory.fromFile(file), parsingContext);
    // Each error is logged as its message with the location string, then as a second line of
    // canonical path with [line,column]; if the canonical path fails, only that second line is
    // dropped.
    final Iterator<Tuple2<WeaveLocation, Message>> errors = parse.messages().errorMessages().toIterator();
    while (errors.hasNext()) {
      final Tuple2<WeaveLocation, Message> next = errors.next();
      final WeaveLocation weaveLocation = next._1;
      getLog().error(next._2().message() + " at " + weaveLocation.locationString());
      try {
        getLog().error(file.getCanonicalPath() + ":" + "[" + weaveLocation.startPosition().line() + "," + weaveLocation.startPosition().column() + "]");
      } catch (IOException e) {
      }
    }
    // Warnings are logged the same way at warn level and do not add to the returned count.
    final Iterator<Tuple2<WeaveLocation, Message>> warnings = parse.messages().warningMessages().toIterator();
    while (warnings.hasNext()) {
      final Tuple2<WeaveLocation, Message> next = warnings.next();
      final WeaveLocation weaveLocation = next._1;
      getLog().warn(next._2().message() + " at " + weaveLocation.locationString());
      try {
        getLog().warn(file.getCanonicalPath() + ":" + "[" + weaveLocation.startPosition().line() + "," + weaveLocation.startPosition().column() + "]");
      } catch (IOException e) {
      }
    }
    // validate sums this value, and any total above zero makes execute throw MojoFailureException.
    return parse.errorMessages().length();
  }
}
