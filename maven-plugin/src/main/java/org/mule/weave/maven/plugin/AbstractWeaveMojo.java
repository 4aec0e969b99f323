/*
 * Base for the plug-in's goals. Maven injects the current project and the weave source folder, and
 * two helpers ask the project for its resolved compile or test class path. A resolution failure is
 * rethrown as a MojoExecutionException that keeps the cause, so subclasses declare only that one
 * checked exception.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.util.List;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * What the goals of the plug-in share: the project, the folder of its weave sources and its class paths.
 */
public abstract class AbstractWeaveMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    MavenProject project;

    /**
     * Root folder of the weave sources.
     */
    @Parameter(defaultValue = "${project.basedir}/src/main/dw", required = true)
    File sourceFolder;

    protected List<String> compileClasspathElements() throws MojoExecutionException {
        try {
            // The project throws when this scope's dependencies have not been resolved. The
            // compile goal requests that resolution in its Mojo annotation.
            return project.getCompileClasspathElements();
        } catch (DependencyResolutionRequiredException e) {
            throw new MojoExecutionException("Unable to resolve the compile class path.", e);
        }
    }

    protected List<String> testClasspathElements() throws MojoExecutionException {
        try {
            // Same wrapping as the compile helper, but the message names the test class path.
            return project.getTestClasspathElements();
        } catch (DependencyResolutionRequiredException e) {
            throw new MojoExecutionException("Unable to resolve the test class path.", e);
        }
    }
}
