/*
 * Read-only snapshot of a project's layout, usually made through WeaveProjectStructureBuilder. A
 * structure holds modules; each module holds roots, which are kinded source and resource folder
 * lists, plus targets, which are kinded output directories. Accessors return the stored arrays and
 * map directly, so callers see and can change the same objects the structure holds.
 */
package org.mule.weave.extension.api.component.structure;

import java.io.File;
import java.util.Map;
import java.util.Optional;

/**
 * The modules of a project, each with its roots (source and resource folders of a kind) and targets.
 */
public class WeaveProjectStructure {

    private final Module[] modules;
    /**
     * True only when the builder's reloadable() was called; otherwise false.
     */
    private final boolean reloadable;

    public WeaveProjectStructure(Module[] modules, boolean reloadable) {
        this.modules = modules;
        this.reloadable = reloadable;
    }

    public static WeaveProjectStructureBuilder builder() {
        return new WeaveProjectStructureBuilder();
    }

    public Module[] modules() {
        return modules;
    }

    public boolean reloadable() {
        return reloadable;
    }

    public static class Module {
        private final String name;
        private final Root[] roots;
        private final Target[] targets;
        /**
         * Maps a descriptor kind string to its file, in the order the builder added them.
         */
        private final Map<String, File> descriptors;
        private final File folder;

        public Module(String name, Root[] roots, Target[] targets, Map<String, File> descriptors, File folder) {
            this.name = name;
            this.roots = roots;
            this.targets = targets;
            this.descriptors = descriptors;
            this.folder = folder;
        }

        public String name() {
            return name;
        }

        public Root[] roots() {
            return roots;
        }

        public Target[] targets() {
            return targets;
        }

        public Map<String, File> descriptors() {
            return descriptors;
        }

        /**
         * The folder may be null (the builder never requires withFolder), hence the Optional.
         */
        public Optional<File> folder() {
            return Optional.ofNullable(folder);
        }
    }

    public static class Root {
        private final WeaveRootKind kind;
        private final File[] sources;
        private final File[] resources;

        public Root(WeaveRootKind kind, File[] sources, File[] resources) {
            this.kind = kind;
            this.sources = sources;
            this.resources = resources;
        }

        public WeaveRootKind kind() {
            return kind;
        }

        public File[] sources() {
            return sources;
        }

        public File[] resources() {
            return resources;
        }

        /**
         * The first source folder, where new files go.
         */
        public File defaultSourceFolder() {
            // Relies on at least one source folder: an empty sources array throws
            // ArrayIndexOutOfBoundsException. The first folder passed to the builder's addSources
            // is the one returned.
            return sources[0];
        }
    }

    public static class Target {
        private final WeaveTargetKind kind;
        private final File[] dirs;

        public Target(WeaveTargetKind kind, File[] dirs) {
            this.kind = kind;
            this.dirs = dirs;
        }

        public WeaveTargetKind kind() {
            return kind;
        }

        public File[] dirs() {
            return dirs;
        }
    }
}
