/*
 * Wraps the platform's jobs manager in one JobManagerService. It is built once at injection and,
 * since the provider is a singleton, shared by every caller.
 */
package org.mule.weave.extension.plugin.lsp.jobs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import org.mule.dx.platform.api.task.JobsManager;
import org.mule.weave.lsp.jobs.JobManagerService;

/**
 * The language server's jobs run as the platform's.
 */
@Singleton
public class DefaultJobManagerServiceProvider implements JobManagerServiceProvider {

    private final JobManagerService jobManagerService;

    @Inject
    public DefaultJobManagerServiceProvider(JobsManager jobsManager) {
        // Built once in the constructor, so getJobManagerService hands out the same instance every
        // time.
        this.jobManagerService = new JobManagerService(jobsManager);
    }

    @Override
    public JobManagerService getJobManagerService() {
        return jobManagerService;
    }
}
