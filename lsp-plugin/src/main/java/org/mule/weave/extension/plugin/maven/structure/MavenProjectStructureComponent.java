/*
 * Gives the language server the module layout of a Maven project by resolving the root pom and its
 * submodules into a build model and mapping each module to a folder, descriptor, source roots and
 * target folders. The first call to structure() resolves once under a double-checked lock and
 * caches the result in an atomic reference. Later updates come from reload() or from the
 * file-change listener set up in injectContext, and both end in the synchronized
 * tryReloadAndFireIfChanged. That method replaces the cached structure and fires events only when
 * the modules differ. injectContext must run before reloads or watched-folder updates can do
 * anything.
 */
package org.mule.weave.extension.plugin.maven.structure;

import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.maven.model.Model;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureBuilder;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.component.structure.WeaveTargetKind;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.diagnostics.MavenDiagnosticManager;
import org.mule.weave.extension.plugin.maven.events.MavenBuildModelChangedEvent;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.resolver.MavenManagerFactory;
import org.mule.weave.extension.plugin.maven.resolver.MavenModelLoader;
import org.mule.weave.extension.plugin.maven.resolver.MavenResolverException;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModelFactory;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.ProjectStructureHelper;
import org.mule.weave.lsp.project.events.ProjectStructureChangedEvent;
import org.mule.weave.lsp.services.UIService;
import org.mule.weave.lsp.services.events.FileChangedEvent;
import org.mule.weave.lsp.services.events.OnFileChanged;
import org.mule.weave.lsp.utils.ProjectNames;
import org.mule.weave.lsp.utils.URLUtils;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class MavenProjectStructureComponent implements WeaveProjectStructureComponent, ProjectKindContextAware {

    private static final Logger logger = LoggerFactory.getLogger(MavenProjectStructureComponent.class);

    /**
     * Serves both as the descriptor key for each module's pom file and as the packaging value that
     * marks an aggregator module without source roots.
     */
    private static final String POM = "pom";
    private final Provider<MavenManagerFactory> mavenManagerFactoryProvider;
    private final Project project;
    private final UIService uiService;
    private final MavenDiagnosticManager diagnosticManager;
    /**
     * Set only by injectContext; until then reload() returns without scheduling anything.
     */
    private JobManagerService jobManagerService;
    /**
     * The last successfully loaded model, used by a reload to decide whether the modules changed.
     */
    private final AtomicReference<BuildModel> currentBuildModel = new AtomicReference<>();
    /**
     * Stays null until the first structure() call; while it is null, file changes are ignored.
     */
    private final AtomicReference<WeaveProjectStructure> cachedProjectStructure = new AtomicReference<>();
    private ProjectKind projectKind;

    public MavenProjectStructureComponent(final Provider<MavenManagerFactory> mavenManagerFactoryProvider, Project project, UIService uiService, MavenDiagnosticManager diagnosticManager) {
        this.mavenManagerFactoryProvider = mavenManagerFactoryProvider;
        this.project = project;
        this.uiService = uiService;
        this.diagnosticManager = diagnosticManager;
    }

    /**
     * After the first successful call the metadata argument is ignored, because the cached
     * structure is returned as is.
     */
    @Override
    public WeaveProjectStructure structure(ProjectMetadata metadata) {
        // Cache hit
        WeaveProjectStructure cached = cachedProjectStructure.get();
        if (cached != null) {
            return cached;
        }

        // Locks on the same monitor as the synchronized reload, so a first load and a reload never
        // overlap.
        synchronized (this) {
            //Double check if someone else already resolved it
            cached = cachedProjectStructure.get();
            if (cached != null) {
                return cached;
            }
            File rootPom = PomUtils.getPom(metadata.home());
            List<String> skipped = new ArrayList<>();
            BuildModel buildModel = loadBuildModel(rootPom, skipped);
            WeaveProjectStructure structure = toProjectStructure(buildModel);
            // Missing-submodule diagnostics are published on every load, which clears them when no
            // module was skipped.
            publishStructureDiagnostics(rootPom, skipped);
            updateWatchedFolders(structure);
            currentBuildModel.set(buildModel);
            cachedProjectStructure.set(structure);
            return structure;
        }
    }

    /**
     * Resolves the full build model (pom + submodules) and reports any declared submodules whose pom could
     * not be loaded.
     *
     * @param pom            the root pom to resolve
     * @param skippedModules populated with the submodule paths that could not be resolved
     * @return the resolved build model
     */
    private BuildModel loadBuildModel(File pom, List<String> skippedModules) {
        // A fresh manager is created for each load and closed in the finally block, even when
        // parsing throws; an IOException from close is swallowed so it cannot hide the result or
        // the original error.
        MavenManager mavenManager = mavenManagerFactoryProvider.get().create();
        MavenModelLoader mavenModelLoader = mavenManager.getMavenModelLoader();
        try {
            Model rootModel = mavenModelLoader.rawModel(pom);
            // The same raw-model loader resolves each submodule, and any submodule whose pom
            // cannot be loaded is added to skippedModules instead of failing the whole load.
            return BuildModelFactory.createBuildModel(rootModel, mavenModelLoader::rawModel, skippedModules);
        } finally {
            try {
                mavenManager.close();
            } catch (IOException e) {
                // close failures are ignored
            }
        }
    }

    private WeaveProjectStructure toProjectStructure(BuildModel buildModel) {
        WeaveProjectStructureBuilder builder = WeaveProjectStructure.builder();
        builder.reloadable();
        // One module entry is added per model returned by getAllModels, with the module's own
        // project directory as its base folder.
        buildModel.getAllModels().forEach(module -> createMavenModuleStructure(module, module.getModel().getProjectDirectory(), builder));
        return builder.build();
    }

    private void createMavenModuleStructure(BuildModel module, File moduleFolder, WeaveProjectStructureBuilder builder) {
        WeaveProjectStructureBuilder.ModuleStructureBuilder moduleBuilder = builder.addModule();
        moduleBuilder.withName(module.getModel().getArtifactId());
        moduleBuilder.addDescriptor(POM, module.getModel().getPomFile());
        moduleBuilder.withFolder(module.getModel().getProjectDirectory());
        // A module with "pom" packaging gets only its name, descriptor and folder. Any other
        // module also gets a main root, a test root and the target/classes and target/test-classes
        // output folders.
        if (!module.getModel().getPackaging().equals(POM)) {
            File targetDir = new File(moduleFolder, "target");
            addMainRootTo(moduleFolder, moduleBuilder);
            addTestRootTo(moduleFolder, moduleBuilder);
            moduleBuilder.addTarget().addTargetDir(new File(targetDir, "classes")).withKind(WeaveTargetKind.CLASS);
            moduleBuilder.addTarget().addTargetDir(new File(targetDir, "test-classes")).withKind(WeaveTargetKind.TEST_CLASS);
        }
    }

    /**
     * The main root has two source folders, src/main/dw and src/main/java, plus src/main/resources
     * for resources.
     */
    protected void addMainRootTo(File projectHome, WeaveProjectStructureBuilder.ModuleStructureBuilder module) {
        File mainDir = new File(projectHome, "src" + File.separator + "main");
        File mainSourceFolder = new File(mainDir, "dw");
        List<File> srcFolders = List.of(mainSourceFolder, new File(mainDir, "java"));
        List<File> resourceFolders = List.of(new File(mainDir, "resources"));
        WeaveProjectStructureBuilder.RootStructureBuilder rootStructureBuilder = module.addRoot();
        rootStructureBuilder.addSources(srcFolders);
        rootStructureBuilder.addResources(resourceFolders);
        rootStructureBuilder.withKind(WeaveRootKind.MAIN);
    }

    /**
     * The test root has a single source folder, whose name comes from WeaveDirectoryUtils, plus
     * src/test/resources.
     */
    protected void addTestRootTo(File projectHome, WeaveProjectStructureBuilder.ModuleStructureBuilder module) {
        File testDir = new File(projectHome, "src" + File.separator + "test");
        File testSourceFolder = new File(testDir, WeaveDirectoryUtils.DWTest_FOLDER());
        List<File> srcFolders = List.of(testSourceFolder);
        List<File> resourceFolders = List.of(new File(testDir, "resources"));
        WeaveProjectStructureBuilder.RootStructureBuilder rootStructureBuilder = module.addRoot();
        rootStructureBuilder.addSources(srcFolders);
        rootStructureBuilder.addResources(resourceFolders);
        rootStructureBuilder.withKind(WeaveRootKind.TEST);
    }

    @Override
    public void reload() {
        if (projectKind == null)
            return;

        // The reload runs as a background job, so this method returns before the model is
        // reloaded.
        jobManagerService.schedule(c -> tryReloadAndFireIfChanged(projectKind),
                "Reloading Maven Project Model [" + ProjectNames.displayName(project) + "]",
                "Reloading Maven Project Model from Maven pom file.");
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind kind) {
        this.projectKind = kind;
        this.jobManagerService = context.jobManagerService();
        // Each call registers another listener on the kind's event bus; this component does not
        // remove earlier ones.
        kind.eventBus().register(FileChangedEvent.FILE_CHANGED_EVENT(), new OnFileChanged() {
            @Override
            public void onFileChanged(String uri, FileChangeType changeType) {
                WeaveProjectStructure structure = MavenProjectStructureComponent.this.cachedProjectStructure.get();
                // if the structure was not build, then the watcher should not fire an event
                if(structure == null) {
                    return;
                }
                // check whether the changed file is one of the module descriptors
                boolean isDescriptor = ProjectStructureHelper.isAProjectDescriptorFile(uri, structure);
                // Deleting a descriptor only clears that file's diagnostics, and only if the URI
                // converts to a file; no reload happens for the deletion itself.
                if (changeType == FileChangeType.Deleted && isDescriptor) {
                    Option<File> maybeFile = URLUtils.toFile(uri);
                    if (maybeFile.isDefined()) {
                        MavenProjectStructureComponent.this.diagnosticManager.clearDiagnostics(maybeFile.get().toPath());
                    }
                    return;
                }
                // a reload is triggered when a descriptor changes or when one of the watched module folders is deleted
                boolean isWatchedFolder = kind.watchedFolders().stream().anyMatch(folder -> {
                    try {
                        return Paths.get(URI.create(uri)).equals(folder.toPath());
                    } catch (Exception e) {
                        return false;
                    }
                });
                // For example, editing a module's pom triggers a reload, and deleting a watched
                // module folder triggers one. Editing a file inside that folder does not.
                boolean isRelevant = isDescriptor || (changeType == FileChangeType.Deleted && isWatchedFolder);
                if (isRelevant) {
                    MavenProjectStructureComponent.this.tryReloadAndFireIfChanged(kind);
                }
            }
        });
    }

    /**
     * The root pom is found from the project rather than from metadata.home() as in structure().
     */
    private synchronized void tryReloadAndFireIfChanged(ProjectKind kind) {
        File rootPom = PomUtils.getPom(this.project);
        try {
            List<String> skipped = new ArrayList<>();
            BuildModel previousModel = currentBuildModel.get();
            BuildModel newModel = loadBuildModel(rootPom, skipped);
            publishStructureDiagnostics(rootPom, skipped);
            // When no model was loaded before, or the modules are unchanged, the cached structure
            // and watched folders stay as they are and no structure event is fired.
            if (previousModel != null && previousModel.haveModulesChanged(newModel)) {
                WeaveProjectStructure newStructure = toProjectStructure(newModel);
                // getAndSet swaps the cache and returns the old structure in one step, so the
                // event carries the exact structure it replaced.
                WeaveProjectStructure previousStructure = cachedProjectStructure.getAndSet(newStructure);
                // Fire only if modules changed
                kind.eventBus().fire(new ProjectStructureChangedEvent(previousStructure, newStructure));
                updateWatchedFolders(newStructure);
            }
            currentBuildModel.set(newModel);
            // Fired on every successful reload, even when the modules did not change; its previous
            // model is null if structure() never completed.
            kind.eventBus().fire(new MavenBuildModelChangedEvent(previousModel, newModel));
        } catch (MavenResolverException e) {
            //Publish the pom diagnostics and notify the error, the language support keeps running
            logger.warn("Could not reload Maven model after file change: {}", e.getMessage());
            // When resolution fails, the cached structure and current model are left untouched,
            // and structure diagnostics are not updated because loading threw before they were
            // published.
            this.diagnosticManager.publishPomParsingDiagnostics(e, rootPom.toPath());
            this.uiService.showMessage(new MessageParams(MessageType.Warning,
                    "Maven project structure could not be reloaded: " + e.getMessage() + ". Resolve the pom.xml references to restore full language support."));
        }
    }

    /**
     * Publishes (or clears) the warning about submodules declared in the root pom that could not be
     * resolved.
     */
    private void publishStructureDiagnostics(File rootPom, List<String> skipped) {
        // An empty skip list clears earlier missing-module warnings on the root pom; otherwise
        // every skipped path is reported against it.
        if (skipped.isEmpty()) {
            diagnosticManager.clearStructureDiagnostics(rootPom.toPath());
        } else {
            logger.warn("Maven project loaded with unresolvable submodules: {}", String.join(", ", skipped));
            diagnosticManager.publishMissingModuleDiagnostics(skipped, rootPom.toPath());
        }
    }

    /**
     * Updates the folders watched by the project kind based on the newly resolved structure, so that
     * deleting one of them triggers a reload.
     */
    private void updateWatchedFolders(WeaveProjectStructure structure) {
        if (projectKind == null) {
            return;
        }
        Set<File> folders = new HashSet<>();
        // Modules without a folder are left out, and the set merges duplicate folders.
        Arrays.stream(structure.modules()).forEach(module -> module.folder().ifPresent(folders::add));
        projectKind.updateWatchedFolders(folders);
    }
}
