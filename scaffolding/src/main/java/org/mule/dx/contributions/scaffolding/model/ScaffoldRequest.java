package org.mule.dx.contributions.scaffolding.model;

/**
 * The parameters of {@code scaffolder/scaffold}: the API to scaffold and the project to write it into.
 */
public class ScaffoldRequest {
    private String apiUri;
    private String projectId;

    public String getApiUri() {
        return apiUri;
    }

    public String getProjectId() {
        return projectId;
    }
}
