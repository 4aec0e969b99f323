/*
 * Generates the library's component descriptor from the source folder, writes it to disk under the
 * build directory, and then packs the classes folder and that file into one archive. The archiver
 * is chosen by the file extension of the project's packaging. The resulting archive becomes the
 * project's artifact file. The descriptor must be on disk before `addFile` is called, because the
 * archiver reads it only when `createArchive` runs.
 */
package org.mule.weave.maven.plugin;

import com.garletia.weave.component.generator.WeaveComponentDescriptorGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.maven.artifact.handler.ArtifactHandler;
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.archiver.Archiver;
import org.mule.weave.v2.parser.component.ComponentDescriptor;

/**
 * Packs the compiled library (the classes folder, with its modules) and its component descriptor, as
 * `META-INF/dw-components.dwl`, into `finalName-classifier.extension`, the project's artifact.
 */
@Mojo(name = "package", defaultPhase = LifecyclePhase.PACKAGE, threadSafe = true)
public class WeavePackagerMojo extends AbstractWeaveMojo {

    /**
     * Subfolder of the build directory where the descriptor is written before it is copied into
     * the archive under META-INF.
     */
    private static final String DESCRIPTOR_FOLDER = "generated-dataweave-metadata";
    private static final String DESCRIPTOR_NAME = "dw-components.dwl";

    /**
     * Set to an instance here so that `config.getClassifier()` still returns the class's default
     * classifier when the POM gives no config.
     */
    @Parameter
    WeavePackagerMojoConfig config = new WeavePackagerMojoConfig();

    @Parameter(defaultValue = "${project.build.directory}", required = true)
    File outputDirectory;

    @Parameter(defaultValue = "${project.build.finalName}", required = true)
    String finalName;

    @Parameter(defaultValue = "${project.build.outputDirectory}", required = true)
    File classesDirectory;

    /**
     * Archivers keyed by name; the key used below is the packaging's file extension.
     */
    @Component
    Map<String, Archiver> archivers;

    @Component
    ArtifactHandlerManager artifactHandlerManager;

    @Override
    public void execute() throws MojoExecutionException {
        try {
            final ComponentDescriptor descriptor = WeaveComponentDescriptorGenerator.generateDescriptor(project.getArtifactId(), sourceFolder);
            final File descriptorFile = new File(new File(outputDirectory, DESCRIPTOR_FOLDER), DESCRIPTOR_NAME);
            FileUtils.writeStringToFile(descriptorFile, ComponentDescriptor.write(descriptor), StandardCharsets.UTF_8);

            // The packaging sets both the archiver and the file suffix: a handler whose extension
            // is "jar" selects the "jar" archiver and gives a name ending in ".jar".
            final ArtifactHandler artifactHandler = artifactHandlerManager.getArtifactHandler(project.getPackaging());
            final Archiver archiver = archivers.get(artifactHandler.getExtension());
            // A project with no compiled classes still gets an archive, holding only the
            // descriptor.
            if (classesDirectory.isDirectory()) {
                archiver.addDirectory(classesDirectory);
            }
            archiver.addFile(descriptorFile, "META-INF/" + DESCRIPTOR_NAME);
            // For example, finalName "my-lib", the default classifier "dw-library" and extension
            // "jar" give "my-lib-dw-library.jar" in the output directory.
            final File library = new File(outputDirectory, finalName + "-" + config.getClassifier() + "." + artifactHandler.getExtension());
            archiver.setDestFile(library);
            archiver.createArchive();
            getLog().info("Packaged weave library: " + library);
            // Pointing the artifact at this file lets later goals such as install and deploy pick
            // up the archive.
            if (project.getArtifact() != null) {
                project.getArtifact().setFile(library);
            }
        } catch (IOException e) {
            // Covers failures both in writing the descriptor and in creating the archive, so the
            // build stops with this message.
            throw new MojoExecutionException("Unable to package the weave library.", e);
        }
    }
}
