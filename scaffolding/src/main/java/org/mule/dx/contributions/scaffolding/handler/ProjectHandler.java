/*
 * Resolves workspace projects by id, then reads and writes Mule application files under their base
 * folder. Every public method starts from getProject, which looks the id up in the
 * WorkspaceManager. Listing methods scan src/main/mule for XML configs or src/main/resources for
 * any file, then either parse each config into a MuleConfig or turn its path into a
 * project-relative string. Writing goes the other way: it streams named contents to files below a
 * project folder and returns their file URIs. Classifier checks and dependency additions are
 * passed to a DependenciesHandler built in the constructor.
 */
package org.mule.dx.contributions.scaffolding.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.dx.platform.api.WorkspaceManager;
import org.mule.dx.platform.api.graphql.GraphQlClient;
import org.mule.dx.platform.api.project.Project;
import org.mule.tools.apikit.model.MuleConfig;
import org.mule.tools.apikit.model.MuleConfigBuilder;

public class ProjectHandler {
    public static final String MULE_APP_XML_FOLDER = "src/main/mule";
    public static final String MULE_APP_RESOURCES_FOLDER = "src/main/resources";
    private final WorkspaceManager workspaceManager;
    private final DependenciesHandler dependenciesHandler;
    public ProjectHandler(WorkspaceManager workspaceManager, GraphQlClient graphQlClient) {
        this.workspaceManager = workspaceManager;
        this.dependenciesHandler = new DependenciesHandler(graphQlClient);
    }

    private Project getProject(String projectId) {
        // isBlank rejects null, empty and whitespace-only ids, all with the same message.
        if (StringUtils.isBlank(projectId)) {
            throw new RuntimeException("Project ID cannot be null");
        }

        return workspaceManager.getProjectById(projectId).orElseThrow(
            () -> new RuntimeException(String.format("Project ID %s does not exist", projectId)));
    }

    public List<MuleConfig> getMuleConfigFiles(String projectId) {
        return listConfigFiles(projectId).stream()
            .map(ProjectHandler::mapToMuleConfig)
            .collect(Collectors.toList());
    }

    /**
     * The method reference evaluates getProjectBasePath once for the whole stream. For example,
     * base /ws/app and file /ws/app/src/main/mule/api.xml give src/main/mule/api.xml.
     */
    public Set<String> getMuleConfigFilepaths(String projectId) {
        return listConfigFiles(projectId).stream()
            .map(File::toPath)
            .map(getProjectBasePath(projectId)::relativize)
            .map(Path::toString)
            .collect(Collectors.toSet());
    }

    public Set<String> getMuleResourceFilepaths(String projectId) {
        return listResources(projectId).stream()
            .map(File::toPath)
            .map(getProjectBasePath(projectId)::relativize)
            .map(Path::toString)
            .collect(Collectors.toSet());
    }

    private Collection<File> listConfigFiles(String projectId) {
        return listProjectFiles(projectId, MULE_APP_XML_FOLDER, "xml");
    }

    private Collection<File> listResources(String projectId) {
        return listProjectFiles(projectId, MULE_APP_RESOURCES_FOLDER);
    }

    private Collection<File> listProjectFiles(String projectId, String projectFolder, String... allowedExtensions){
        Project project = getProject(projectId);

        URI location = project.getLocation();

        if (location == null) {
            throw new RuntimeException("API location cannot be null");
        }

        URI folderURI = null;
        try {
            // The folder is appended to the location text as is, so the location must end with a
            // separator. For example, file:/ws/app/ plus src/main/mule gives
            // file:/ws/app/src/main/mule.
            folderURI = new URI(location.toString() + projectFolder);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // An empty extension list means all files are listed
        if (allowedExtensions.length == 0) {
            allowedExtensions = null;
        }

        // Searches subfolders recursively; new File(URI) needs an absolute, hierarchical file URI.
        return FileUtils.listFiles(new File(folderURI), allowedExtensions, true);
    }

    private static MuleConfig mapToMuleConfig(File file) {
        try {
            MuleConfig muleConfig = MuleConfigBuilder.fromStream(new FileInputStream(file));
            // Only the bare file name is kept, so a config found in a subfolder loses its folder
            // part when written back through persistScaffoldingConfigs.
            muleConfig.setName(file.getName());
            return muleConfig;
        } catch (Exception e) {
            // Any read or parse failure, checked or not, is rethrown as an unchecked
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
    }

    public boolean supportsClassifier(String classifier) {
        return dependenciesHandler.supports(classifier);
    }

    public void addRequiredDependencies(String projectId, String classifier) {
        dependenciesHandler.addDependencies(getProject(projectId), classifier);
    }

    public List<String> persistScaffoldingConfigs(String projectId, List<MuleConfig> configs) throws IOException {
        // Collectors.toMap throws IllegalStateException if two configs share a name, and the
        // resulting map gives no fixed write order.
        Map<String, InputStream> files = configs.stream().collect(Collectors.toMap(MuleConfig::getName, MuleConfig::getContent));
        return writeFilesToProject(projectId, MULE_APP_XML_FOLDER, files);
    }

    public List<String> writeFilesToProject(String projectId, String projectPath, Map<String, InputStream> files) throws IOException {
        List<String> muleConfigUris = new ArrayList<>();

        for (Map.Entry<String,InputStream> config : files.entrySet()) {
            URI uri = Paths.get(getProjectBasePath(projectId).toString(), projectPath, config.getKey()).toUri();
            // The target folder is created when missing, and an existing file with the same name is
            // overwritten.
            Files.createDirectories(Paths.get(uri).getParent());
            try (FileOutputStream outputStream = new FileOutputStream(new File(uri))) {
                // Copies the whole stream, so each input stream is read to its end and cannot be
                // read again.
                config.getValue().transferTo(outputStream);
            }
            muleConfigUris.add(uri.toString());
        }

        return muleConfigUris;
    }

    public Path getProjectBasePath(String projectId) {
        Project project = getProject(projectId);
        // Paths.get(URI) needs an absolute URI whose file system provider is installed, such as a
        // file URI.
        return Paths.get(project.getLocation());
    }
}
