/*
 * When a job fails, this handler logs it as terminated. Inside the job's applyWithRelease block,
 * it persists the job with an empty list in a transaction.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler
import jetbrains.youtrack.core.legacy.transactional

import mu.KLogging

class NotificationAnalyzerExceptionHandler : JobProcessorExceptionHandler {

    companion object : KLogging()

    override fun handle(processor: JobProcessor, job: Job, e: Throwable) {
        /**
         * If the processor passes a job of any other type, this cast throws ClassCastException.
         */
        val analyzerJob = job as AbstractAnalyzerJob
        analyzerJob.applyWithRelease {
            NotificationAnalyzerExceptionHandler.logger.error("${analyzerJob.logInfo} was terminated", e)
            transactional {
                analyzerJob.persist(listOf())
            }
        }
    }

}
