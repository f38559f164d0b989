/*
 * Answers, for a lost-access change on one issue, whether the issue was deleted, moved to another
 * project or had its visibility changed, each by checking the merge accumulator for an event of
 * the matching category.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.event.category.issue.issueDeletedCategory
import jetbrains.youtrack.event.category.issue.issueVisibilityCategory
import jetbrains.youtrack.event.category.issue.projectCategory
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator

open class LostAccessIssueChangeAdapter(
    mergeAccumulator: EventMergeAccumulator,
    val issue: NotificationIssueAdapter
) : LostAccessChangeAdapter(mergeAccumulator) {
    override fun isContainerDeleted() = mergeAccumulator.hasEvent(issueDeletedCategory)

    override fun isProjectChanged() = mergeAccumulator.hasEvent(projectCategory)

    override fun isVisibilityUpdated() = mergeAccumulator.hasEvent(issueVisibilityCategory)
}
