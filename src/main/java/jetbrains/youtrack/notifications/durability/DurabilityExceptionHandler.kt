package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler
import mu.KLogging

/**
 * Logs a failed durability job; the chain goes on with the next job, so a failure delays work
 * rather than stopping it.
 */
class DurabilityExceptionHandler : JobProcessorExceptionHandler {

    override fun handle(processor: JobProcessor, job: Job, t: Throwable) {
        val debugId = (job as? DurabilityJob)?.debugId ?: job.toString()
        logger.error(t) { "$debugId failed" }
    }

    companion object : KLogging()
}
