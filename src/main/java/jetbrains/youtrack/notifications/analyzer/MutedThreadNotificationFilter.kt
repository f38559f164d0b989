/*
 * A Spring component that rejects a notification when the recipient's notifications profile lists
 * the issue among its muted threads.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationFilter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.toXd
import kotlinx.dnq.query.contains

import org.springframework.stereotype.Component

@Component
class MutedThreadNotificationFilter : NotificationFilter {
    override fun reject(reason: NotificationReason, event: Event, recipient: Entity) =
        reject(reason, event.container, recipient)

    /**
     * A reason with any mention is never rejected, and the profile is not read in that case. The
     * Event overload passes event.container as the issue.
     */
    fun reject(reason: NotificationReason, issue: Entity, recipient: Entity): Boolean {
        if (reason.mentionReasons.isNotEmpty()) return false
        return userProfileService.getNotificationsProfile(recipient.toXd<XdUser>())
            .mutedThreads.contains(issue)
    }
}
