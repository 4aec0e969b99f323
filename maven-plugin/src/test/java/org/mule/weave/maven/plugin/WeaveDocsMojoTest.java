/*
 * Generates Markdown docs straight from the sample module's sources. It checks that the module's
 * page shows a function signature with its doc text and that an index page is written.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeaveDocsMojoTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void writesAPageForEachModule() throws IOException, MojoExecutionException, MojoFailureException {
        WeaveDocsMojo mojo = new WeaveDocsMojo();
        File docs = temporaryFolder.newFolder("weavedocs");
        // This path is relative to the working directory, so the test must run from the module
        // folder; the sources are read in place, not copied.
        mojo.setSourceFolder(Paths.get("src", "test", "resources", "simple-dw-module", "src", "main", "dw").toFile());
        mojo.setOutputDocs(docs);
        mojo.setTemplate("markdown");
        mojo.execute();
        // Pages go under a folder named after the template, then follow the module's namespace
        // path.
        String page = FileUtils.readFileToString(new File(docs, "markdown/simple/Module.md"), StandardCharsets.UTF_8);
        MatcherAssert.assertThat(page, Matchers.containsString("fun greet(name: String)"));
        MatcherAssert.assertThat(page, Matchers.containsString("Greets the one named."));
        MatcherAssert.assertThat(new File(docs, "markdown/index.md").isFile(), Matchers.is(true));
    }
}
