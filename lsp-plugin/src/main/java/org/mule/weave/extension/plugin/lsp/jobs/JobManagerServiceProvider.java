/*
 * Hands out the JobManagerService the language server uses to run its jobs.
 */
package org.mule.weave.extension.plugin.lsp.jobs;

import org.mule.weave.lsp.jobs.JobManagerService;

public interface JobManagerServiceProvider {

    JobManagerService getJobManagerService();
}
