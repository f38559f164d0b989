/*
 * Base for durability jobs: execute runs the subclass's doExecute unless read-only mode asks to
 * skip jobs, in which case it only logs the skip under debugId.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.persistent.CharismaJob
import jetbrains.youtrack.notifications.ReadOnlyModeAware
import mu.KLogging

abstract class DurabilityJob(id: Long) : CharismaJob(id) {
    companion object : KLogging()
    /**
     * Defaults to the job's start time; subclasses may supply another value.
     */
    open val timestamp: Long get() = getStartedAt()

    abstract val debugId: String

    override fun execute() {
        if (ReadOnlyModeAware.shouldSkipJob()) {
            logger.info { "$debugId skipped, read only mode activated"  }
        } else {
            doExecute()
        }
    }

    abstract fun doExecute()
}
