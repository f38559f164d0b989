/*
 * Spring component tied to the issue entity type that wraps each event merge in a
 * DigestIssueAnalyzerJob.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.springframework.stereotype.Component

@Component
class DigestIssueAnalyzerJobFactory : AnalyzerJobFactory {
    override fun getContainerEntityType() = XdIssue.entityType
    override fun createAnalyzerJob(merge: EventMerge): Job = DigestIssueAnalyzerJob(merge)
}
