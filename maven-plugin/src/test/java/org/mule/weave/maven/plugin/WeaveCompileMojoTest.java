/*
 * Runs the compile goal over the sample module copied into a temporary project. It checks that the
 * goal writes a binary .bdwl into the classes folder, fails on a syntax error, and fails when
 * taint analysis sees an insecure algorithm handed to a sensitive module's function. Each failing
 * test writes its extra sources into the copied source folder before executing.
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
import org.junit.Before;
import org.junit.Test;

public class WeaveCompileMojoTest extends WeaveMojoTest {

    private WeaveCompileMojo mojo;

    @Override
    public String getArtifactId() {
        return "simple-dw-module";
    }

    @Before
    public void setup() throws IOException {
        mojo = new WeaveCompileMojo();
        configureMojo(mojo);
        // Turns on full validation and binary output; compilesModulesToBinary checks the latter
        // through the .bdwl file.
        mojo.modulesValidation = ValidationPhase.FULL;
        mojo.binaryCompilation = true;
        mojo.classesDirectory = classesDirectory;
        copyAssetSourceToTempFolder(Paths.get("src", "test", "resources", "simple-dw-module"));
    }

    @Test
    public void compilesModulesToBinary() throws MojoExecutionException, MojoFailureException {
        mojo.execute();
        MatcherAssert.assertThat(new File(classesDirectory, "simple/Module.bdwl").isFile(), Matchers.is(true));
    }

    @Test(expected = MojoFailureException.class)
    public void syntaxErrorFails() throws IOException, MojoExecutionException, MojoFailureException {
        // The unclosed parameter list makes the module unparsable, and the failure must surface as
        // MojoFailureException.
        FileUtils.writeStringToFile(new File(mojo.sourceFolder, "simple/Bad.dwl"), "%dw 2.0\nfun f( = 1\n", StandardCharsets.UTF_8);
        mojo.execute();
    }

    @Test(expected = MojoFailureException.class)
    public void insecureAlgorithmFails() throws IOException, MojoExecutionException, MojoFailureException {
        FileUtils.writeStringToFile(new File(mojo.sourceFolder, "simple/Hash.dwl"), "%dw 2.0\nfun digest(s, algorithm) = s\n", StandardCharsets.UTF_8);
        // The call passes "md5" while the setting lists "MD5", so the expected failure relies on
        // these two matching.
        FileUtils.writeStringToFile(new File(mojo.sourceFolder, "simple/Use.dwl"), "%dw 2.0\nimport digest from simple::Hash\nfun weak(s) = digest(s, \"md5\")\n", StandardCharsets.UTF_8);
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();
        settings.setEnabled("true");
        settings.setInsecureAlgorithms("MD5");
        settings.setSensitiveModules("simple::Hash");
        mojo.cryptoTaintAnalysisSettings = settings;
        mojo.execute();
    }
}
