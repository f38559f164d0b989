/*
 * Repoints notification links when users are merged or deleted, as a Spring service plugged in
 * through UserMergeHandler. A merge moves both sender and recipient links to the surviving user,
 * while a deletion moves only sender links.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class UserNotificationsMergeHandler : UserMergeHandler {

    override val priority: Int = 10000

    override fun userMerged(from: XdUser, into: XdUser) {
        remapSender(from, into)
        XdUserNotification.filter { it.recipient eq from }
            .asSequence()
            .forEach {
                it.recipient = into
            }
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        remapSender(deleted, successor)
    }

    private fun remapSender(from: XdUser, into: XdUser) {
        // Rewrites the sender in place on each notification sent by the given user; when no
        // notification matches, nothing changes.
        XdUserNotification.filter { it.sender eq from }
            .asSequence()
            .forEach {
                it.sender = into
            }
    }

}
