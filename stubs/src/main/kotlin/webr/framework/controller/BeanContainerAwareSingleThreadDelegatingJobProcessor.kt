// Stand-in for the host application's scoped job processor (webr.framework.controller): the store's single-thread job processor, running each job with the container of the thread that made it.
package webr.framework.controller

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor

open class BeanContainerAwareSingleThreadDelegatingJobProcessor(key: String) : JobProcessor(key) {
    private val container = WebLocalScope.getContainer()

    override fun beforeProcessingJob(job: Job) {
        WebLocalScope.setCurrent(container)
    }

    override fun afterProcessingJob(job: Job) {
        WebLocalScope.setCurrent(null)
    }
}
