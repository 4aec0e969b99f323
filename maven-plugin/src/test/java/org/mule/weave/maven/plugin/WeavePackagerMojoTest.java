/*
 * Sets up a WeavePackagerMojo with a jar archiver, a jar artifact handler and the simple-dw-module
 * sources in place of compiled classes. The test then runs the packager and checks that it wrote
 * both the library jar and a generated metadata file. The output and classes directories and
 * configureMojo come from the inherited WeaveMojoTest setup.
 */
package org.mule.weave.maven.plugin;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.codehaus.plexus.archiver.Archiver;
import org.codehaus.plexus.archiver.jar.JarArchiver;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.mule.weave.maven.plugin.helper.ArtifactHandlerManagerBuilder;

public class WeavePackagerMojoTest extends WeaveMojoTest {

    private static final String SIMPLE_DW_MODULE = "simple-dw-module";
    private WeavePackagerMojo mojo;

    @Override
    public String getArtifactId() {
        return SIMPLE_DW_MODULE;
    }


    @Before
    public void setup() throws IOException {
        mojo = new WeavePackagerMojo();
        this.configureMojo(mojo);
        mojo.config = new WeavePackagerMojoConfig();
        mojo.outputDirectory = this.outputDirectory;
        mojo.finalName = SIMPLE_DW_MODULE;
        mojo.classesDirectory = classesDirectory;
        Map<String, Archiver> archivers = new HashMap<>();
        // The archiver is registered under the key "jar", and it is the only archiver the mojo is
        // given.
        archivers.put("jar", new JarArchiver());
        mojo.archivers = archivers;
        mojo.artifactHandlerManager = new ArtifactHandlerManagerBuilder().withJarArtifactHandler().build();
        // This copy must run first, because the next line reads mojo.sourceFolder and copies it
        // into classesDirectory, where the packager finds the module files as if they had been
        // compiled.
        this.copyAssetSourceToTempFolder(Paths.get("src", "test", "resources", SIMPLE_DW_MODULE));
        FileUtils.copyDirectory(mojo.sourceFolder, this.mojo.classesDirectory);
    }


    @Test
    public void packageSuccessful() throws IOException, MojoExecutionException {
        mojo.execute();
        // The jar name is the finalName set in setup plus "-dw-library.jar", which gives
        // "simple-dw-module-dw-library.jar".
        MatcherAssert.assertThat(Paths.get(outputDirectory.getPath(), SIMPLE_DW_MODULE + "-dw-library.jar").toFile().exists(), Matchers.is(true));
        MatcherAssert.assertThat(Paths.get(outputDirectory.getPath(), "generated-dataweave-metadata", "dw-components.dwl").toFile().exists(), Matchers.is(true));
    }
}
