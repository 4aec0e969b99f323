package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.maven.model.Build;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the goals' tests: a project laid out in a temporary folder, as Maven would hand it to a goal.
 */
public abstract class WeaveMojoTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected File outputDirectory;

    protected File classesDirectory;

    public abstract String getArtifactId();

    @Before
    public void createDirectories() throws IOException {
        outputDirectory = temporaryFolder.newFolder("target");
        classesDirectory = temporaryFolder.newFolder("target", "classes");
    }

    protected void configureMojo(AbstractWeaveMojo mojo) {
        MavenProject project = new MavenProject();
        project.setGroupId("org.mule.weave.test");
        project.setArtifactId(getArtifactId());
        project.setVersion("1.0.0");
        project.setFile(new File(temporaryFolder.getRoot(), "pom.xml"));
        Build build = new Build();
        build.setDirectory(outputDirectory.getAbsolutePath());
        build.setOutputDirectory(classesDirectory.getAbsolutePath());
        build.setTestOutputDirectory(new File(outputDirectory, "test-classes").getAbsolutePath());
        project.setBuild(build);
        mojo.project = project;
        mojo.sourceFolder = new File(temporaryFolder.getRoot(), "src/main/dw");
    }

    /**
     * Copies the contents of the given folder (relative to the module) into the project's folder.
     */
    protected void copyAssetSourceToTempFolder(Path assetSource) throws IOException {
        FileUtils.copyDirectory(assetSource.toFile(), temporaryFolder.getRoot());
    }
}
