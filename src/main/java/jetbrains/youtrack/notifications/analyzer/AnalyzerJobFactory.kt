package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.events.EventMerge

/**
 * Creates the job that analyzes a merge of events on containers of one entity type.
 */
interface AnalyzerJobFactory {
    fun getContainerEntityType(): String

    fun createAnalyzerJob(merge: EventMerge): Job
}
