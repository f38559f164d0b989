/*
 * Looks for user mentions in comment-text and description events and records each mention in the
 * shared NotificationAnalysisMutable under the given issue id. The inherited doAnalyze passes a
 * user and an entity to the callback.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.descriptionCategory

open class IssueMentionUserAnalyzer(
    private val reasonIssueId: String,
    private val tasks: NotificationAnalysisMutable
) : MentionUserAnalyzer() {

    override val categories: Set<EventCategory> = setOf(commentTextCategory, descriptionCategory)

    fun analyze(adapters: Iterable<EventNotificationAdapter>) {
        doAnalyze(adapters) { user, entity -> tasks.addMentionReason(user, entity, reasonIssueId) }
    }
}
