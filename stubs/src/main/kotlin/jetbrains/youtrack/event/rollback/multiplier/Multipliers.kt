// Stand-in for the host application's event multipliers (jetbrains.youtrack.event.rollback.multiplier): the notification view of a recorded issue or comment addition.
package jetbrains.youtrack.event.rollback.multiplier

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.rollback.EventMultiplier
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd

/**
 * An issue's own addition is its creation.
 */
class AddIssueEventMultiplier : EventMultiplier {
    override fun multiply(event: Event): List<Event>? =
        if (event.type == XdEventType.ADD && event.target == event.container)
            listOf(AddedView(event, issueCreatedCategory, event.newPropertyValue))
        else null
}

/**
 * A comment's addition is its text set, the comment's text when the event carries none.
 */
class AddIssueCommentEventMultiplier : EventMultiplier {
    override fun multiply(event: Event): List<Event>? =
        if (event.type == XdEventType.ADD && event.target.type == XdIssueComment.entityType)
            listOf(AddedView(event, commentTextCategory, event.newPropertyValue ?: event.target.toXd<XdIssueComment>().text))
        else null
}

private class AddedView(event: Event, override val category: EventCategory, override val newPropertyValue: Any?) : Event by event
