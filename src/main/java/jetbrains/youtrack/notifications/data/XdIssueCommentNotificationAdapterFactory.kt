/*
 * Spring component that wraps issue comments in CommentAdapter objects for notifications. The
 * anonymous adapter builds an authenticated absolute link that opens the issue page focused on
 * this comment. It exposes the comment's container as an issue, and lists only the attachments the
 * current principal may read.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.service.locationService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.notifications.model.XdEntityNotificationAdapterFactory
import jetbrains.youtrack.persistent.XdComment
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class XdIssueCommentNotificationAdapterFactory : XdEntityNotificationAdapterFactory {
    override val entityType: String
        get() = XdIssueComment.entityType

    override fun createAdapter(value: XdEntity): Any {
        // The cast throws ClassCastException for any entity that isn't an XdComment.
        return object : CommentAdapter(value as XdComment) {
            override val url: String
                get() = locationService.getAbsoluteUrlWithAuth("/issue/${xdComment.container.idReadable}#focus=Comments-${value.xdId}.0-0")
            val issue: XdIssue
                get() {
                    return xdComment.container as XdIssue
                }
            override val attachments: Iterable<Entity>
                get() {
                    return (xdComment as XdIssueComment).attachments.asSequence().filter { it.isAccessible(Operation.READ) }.map { it.entity }.asIterable()
                }
        }
    }
}
