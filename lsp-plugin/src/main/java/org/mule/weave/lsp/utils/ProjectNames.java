package org.mule.weave.lsp.utils;

import org.mule.dx.platform.api.project.Project;

/**
 * Helpers to derive a human-display name for a {@link Project} when {@link Project#getName()}
 * is not useful on its own.
 */
public final class ProjectNames {

    /**
     * Holds static helpers only, so the private constructor blocks instantiation.
     */
    private ProjectNames() {
    }

    /**
     * Display name for a project: returns {@link Project#getName()} when non-empty,
     * otherwise falls back to the raw URI string of {@link Project#getLocation()}.
     * Returns an empty string when the project is null or has neither.
     */
    public static String displayName(Project project) {
        if (project == null) {
            return "";
        }
        String name = project.getName();
        // An empty name counts as absent and falls through to the location, but a whitespace-only
        // name is still returned unchanged.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        java.net.URI location = project.getLocation();
        if (location != null) {
            return location.toString();
        }
        return "";
    }
}
