/*
 * Generates documentation from the DataWeave sources into outputDocs using a named template
 * bundle. execute resolves the output folder's canonical form and creates the folder when absent.
 * It then passes the bundle, source folder, output folder and optional module docs path to the
 * generator. An IOException becomes a MojoExecutionException.
 */
package org.mule.weave.maven.plugin;

import com.garletia.weave.docs.DocTemplateBundle;
import com.garletia.weave.docs.DocTemplateBundles;
import com.garletia.weave.docs.WeaveDocsGenerator;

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

@Mojo(name = "weavedoc", defaultPhase = LifecyclePhase.GENERATE_SOURCES, threadSafe = true)
@Execute(goal = "weavedoc")
public class WeaveDocsMojo extends AbstractMojo {

  @Parameter(defaultValue = "${project.basedir}/src/main/dw", required = true, readonly = true)
  private File sourceFolder;

  @Parameter(defaultValue = "${project.build.directory}/weavedocs", required = true, readonly = true)
  private File outputDocs;

  @Parameter(required = false, readonly = true)
  private File moduleDocsPath;

  @Parameter(defaultValue = "markdown")
  private String template;

  public void execute() throws MojoExecutionException, MojoFailureException {
    try {
      // getCanonicalFile works before the folder exists, so it can run ahead of mkdirs.
      final File canonicalFile = outputDocs.getCanonicalFile();
      getLog().info("Generating docs at :" + canonicalFile);
      if (!outputDocs.exists()) {
        outputDocs.mkdirs();
      }
      final Optional<File> maybeModuleDocsPath = Optional.ofNullable(moduleDocsPath);
      // The configured name is looked up with the markdown bundle supplied as the second argument.
      final DocTemplateBundle docTemplateBundle = DocTemplateBundles.templateByName(template, DocTemplateBundles.markdown());
      WeaveDocsGenerator.generate(docTemplateBundle, sourceFolder, canonicalFile, maybeModuleDocsPath);
    } catch (IOException e) {
      throw new MojoExecutionException("Exception while resolving.", e);
    }
  }

  /**
   * These setters let callers fill the fields directly, without Maven parameter injection.
   */
  public void setTemplate(String template) {
    this.template = template;
  }

  public void setSourceFolder(File sourceFolder) {
    this.sourceFolder = sourceFolder;
  }

  public void setOutputDocs(File outputDocs) {
    this.outputDocs = outputDocs;
  }

}
