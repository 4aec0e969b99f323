/*
 * Checks that the initialize goal registers an existing DW source folder as a project resource and
 * an existing dwtest folder as a test resource. It also checks that running the goal twice
 * registers each folder only once. The goal's fields are injected by reflection on a bare project.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;

import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.ReflectionUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class WeaveProjectInitializeMojoTest extends WeaveMojoTest {

    @Override
    public String getArtifactId() {
        return "simple-dw-module";
    }

    @Test
    public void registersExistingDwFoldersOnce() throws IOException, IllegalAccessException, MojoExecutionException, MojoFailureException {
        File sourceDir = temporaryFolder.newFolder("src", "main", "dw");
        File dwTest = temporaryFolder.newFolder("src", "test", "dwtest");
        MavenProject project = new MavenProject();
        WeaveProjectInitializeMojo mojo = new WeaveProjectInitializeMojo();
        ReflectionUtils.setVariableValueInObject(mojo, "project", project);
        ReflectionUtils.setVariableValueInObject(mojo, "sourceDir", sourceDir);
        ReflectionUtils.setVariableValueInObject(mojo, "dwTest", dwTest);
        // This folder is never created, and the exact-match assertions show that a missing folder
        // adds no resource.
        ReflectionUtils.setVariableValueInObject(mojo, "dwIntegrationTest", new File(temporaryFolder.getRoot(), "src/test/dwit"));
        // A second run in the same build adds nothing.
        mojo.execute();
        mojo.execute();
        // arrayContaining matches the whole array in order, so a duplicate from the second run or
        // any extra entry would fail.
        MatcherAssert.assertThat(project.getResources().stream().map(Resource::getDirectory).toArray(), Matchers.arrayContaining(sourceDir.getAbsolutePath()));
        MatcherAssert.assertThat(project.getTestResources().stream().map(Resource::getDirectory).toArray(), Matchers.arrayContaining(dwTest.getAbsolutePath()));
    }
}
