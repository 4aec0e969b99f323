package org.mule.weave.lsp.jobs

import java.util.concurrent.CompletableFuture

import org.mule.dx.platform.api.task.JobsManager

trait Status {
  def canceled(): Boolean
}

trait Task {
  def run(status: Status): Unit
}

trait ResultTask[T] {
  def run(status: Status): T
}

/**
  * Runs the language server's jobs as the platform's jobs, each with a name and a description.
  */
class JobManagerService(jobsManager: JobsManager) {

  private val running: Status = () => false

  /**
    * Starts the task in the background.
    */
  def schedule(task: Task, label: String, description: String): CompletableFuture[Void] = {
    jobsManager.createJob[Void](s"$label: $description", _ => {
      task.run(running)
      null
    }).schedule()
  }

  /**
    * Runs the task as a job and waits for its result.
    */
  def execute[T](task: ResultTask[T], label: String, description: String): T = {
    jobsManager.createJob[T](s"$label: $description", _ => task.run(running)).schedule().get()
  }
}
