/*
 * Fluent builder for WeaveProjectStructure. addModule, addRoot and addTarget create child
 * builders, register them at once and return them, so callers fill a child after attaching it.
 * Nothing is converted until build(), which walks modules, then their roots and targets, in
 * insertion order. Because conversion is deferred, changes made to a child before build() all show
 * up, and build() can run more than once.
 */
package org.mule.weave.extension.api.component.structure;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeaveProjectStructureBuilder {

    private final List<ModuleStructureBuilder> modules = new ArrayList<>();
    /**
     * Starts false; once set by reloadable() there is no call that clears it.
     */
    private boolean reloadable;

    public WeaveProjectStructureBuilder reloadable() {
        this.reloadable = true;
        return this;
    }

    /**
     * The module is registered before it is configured, so an unnamed module still yields a Module
     * with a null name.
     */
    public ModuleStructureBuilder addModule() {
        ModuleStructureBuilder module = new ModuleStructureBuilder();
        modules.add(module);
        return module;
    }

    /**
     * Produces a new array of modules on each call; with no modules added, the result is an empty
     * array.
     */
    public WeaveProjectStructure build() {
        return new WeaveProjectStructure(modules.stream().map(ModuleStructureBuilder::build).toArray(WeaveProjectStructure.Module[]::new), reloadable);
    }

    public static class ModuleStructureBuilder {
        private String name;
        private File folder;
        /**
         * LinkedHashMap keeps the order in which descriptors were added; adding the same kind
         * twice replaces the file but keeps the first position.
         */
        private final Map<String, File> descriptors = new LinkedHashMap<>();
        private final List<RootStructureBuilder> roots = new ArrayList<>();
        private final List<TargetStructureBuilder> targets = new ArrayList<>();

        public ModuleStructureBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public ModuleStructureBuilder withFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public ModuleStructureBuilder addDescriptor(String kind, File descriptor) {
            descriptors.put(kind, descriptor);
            return this;
        }

        public RootStructureBuilder addRoot() {
            RootStructureBuilder root = new RootStructureBuilder();
            roots.add(root);
            return root;
        }

        public TargetStructureBuilder addTarget() {
            TargetStructureBuilder target = new TargetStructureBuilder();
            targets.add(target);
            return target;
        }

        /**
         * The descriptors map is handed over without copying, so later addDescriptor calls on this
         * builder also change the built Module's map. Roots and targets, in contrast, become fresh
         * arrays.
         */
        WeaveProjectStructure.Module build() {
            return new WeaveProjectStructure.Module(name,
                    roots.stream().map(RootStructureBuilder::build).toArray(WeaveProjectStructure.Root[]::new),
                    targets.stream().map(TargetStructureBuilder::build).toArray(WeaveProjectStructure.Target[]::new),
                    descriptors, folder);
        }
    }

    public static class RootStructureBuilder {
        /**
         * Roots are MAIN unless withKind says otherwise.
         */
        private WeaveRootKind kind = WeaveRootKind.MAIN;
        private final List<File> sources = new ArrayList<>();
        private final List<File> resources = new ArrayList<>();

        /**
         * Appends in order; the first folder ever added becomes the Root's defaultSourceFolder.
         */
        public RootStructureBuilder addSources(List<File> folders) {
            sources.addAll(folders);
            return this;
        }

        public RootStructureBuilder addResources(List<File> folders) {
            resources.addAll(folders);
            return this;
        }

        public RootStructureBuilder withKind(WeaveRootKind kind) {
            this.kind = kind;
            return this;
        }

        /**
         * toArray copies the lists, so later addSources or addResources calls do not reach an
         * already built Root.
         */
        WeaveProjectStructure.Root build() {
            return new WeaveProjectStructure.Root(kind, sources.toArray(new File[0]), resources.toArray(new File[0]));
        }
    }

    public static class TargetStructureBuilder {
        /**
         * Targets are CLASS unless withKind says otherwise.
         */
        private WeaveTargetKind kind = WeaveTargetKind.CLASS;
        private final List<File> dirs = new ArrayList<>();

        public TargetStructureBuilder addTargetDir(File dir) {
            dirs.add(dir);
            return this;
        }

        public TargetStructureBuilder withKind(WeaveTargetKind kind) {
            this.kind = kind;
            return this;
        }

        WeaveProjectStructure.Target build() {
            return new WeaveProjectStructure.Target(kind, dirs.toArray(new File[0]));
        }
    }
}
