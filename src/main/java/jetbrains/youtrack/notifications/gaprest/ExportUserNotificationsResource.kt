/*
 * Lists user notifications at users/notifications as a sequence of read-only entities, driven by
 * query parameters. When REST notifications are disabled the list is empty. Otherwise it queries
 * notifications whose timestamp is at or after since, limited to the caller's own unless a
 * privileged user asks for all. The query can then be reversed, cut to ids above sinceId, and
 * wrapped as compressed or uncompressed views. Non-numeric values for since or sinceId end the
 * request with 400.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.BadRequestException
import javax.ws.rs.Path
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.rest.RestParametersExtractor
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.reversed
import org.joda.time.DateTime
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication

@Path("users/notifications")
@Component
class ExportUserNotificationsResource : SequenceGetter<DatabaseEntity>, RestParametersExtractor {

    /**
     * reverse and uncompressed count as on only for the exact text true. The all flag uses
     * toBoolean, so TRUE also counts.
     */
    companion object {
        const val SINCE_PARAM = "since"
        const val ALL_PARAM = "all"
        const val REVERSE_PARAM = "reverse"
        const val SINCE_ID_PARAM = "sinceId"
        const val UNCOMPRESSED_PARAM = "uncompressed"
    }

    /**
     * Yesterday at the current time, floored to the minute. A call at 14:37:52 gives 14:37:00 on
     * the previous day, in epoch milliseconds.
     */
    private fun getDefaultSince(): Long {
        return DateTime().minusDays(1).minuteOfDay().roundFloorCopy().millis
    }

    override fun getElementResource(element: DatabaseEntity): Any = ReadOnlyEntityWithSubResources(element)

    override fun getAll(): Sequence<DatabaseEntity> {
        // With REST notifications turned off, callers get an empty list instead of an error.
        if (!xdNotificationsConfig.enableRestNotifications) {
            return emptySequence()
        }

        val request = BaseApplication.getRequest()
        // since is in epoch milliseconds. A missing value falls back to the last day, and a
        // non-numeric value gives 400.
        val since = request.getParameter(SINCE_PARAM)?.inSafeWay() ?: getDefaultSince()
        val returnAll = request.getParameter(ALL_PARAM)?.toBoolean() ?: false
        val reverse = request.getParameter(REVERSE_PARAM) == true.toString()
        // sinceId is compared with the entity's local id, and its presence alone selects the first
        // branch below.
        val sinceId = request.getParameter(SINCE_ID_PARAM)?.inSafeWay()

        return if (sinceId != null) {
            // The all flag is honoured only for users who pass canAccessAllNotifications. Other
            // users silently receive just their own notifications.
            maybeReversed(if (canAccessAllNotifications() && returnAll) {
                XdUserNotification.filter { it.timestamp ge since }
            } else {
                XdUserNotification.filter {
                    it.timestamp ge since and (it.recipient eq xdLoggedInUser)
                }
            }, reverse).asSequence().filter { it.entity.id.localId > sinceId }.let {
                // uncompressed picks a different view type over the same stored entity.
                if (request.getParameter(UNCOMPRESSED_PARAM) == true.toString()) {
                    it.map { XodusDatabase.wrap(UncompressedUserNotification::class.java, it.entity) }
                } else {
                    it.map { XodusDatabase.wrap(UserNotification::class.java, it.entity) }
                }
            }
        } else {
            maybeReversed(if (canAccessAllNotifications() && returnAll) {
                XdUserNotification.filter { it.timestamp ge since }
            } else {
                XdUserNotification.filter {
                    it.timestamp ge since and (it.recipient eq xdLoggedInUser)
                }
            }, reverse).asSequence().let {
                if (request.getParameter(UNCOMPRESSED_PARAM) == true.toString()) {
                    it.map { XodusDatabase.wrap(UncompressedUserNotification::class.java, it.entity) }
                } else {
                    it.map { XodusDatabase.wrap(UserNotification::class.java, it.entity) }
                }
            }
        }

    }

    /**
     * Both admin read and hidden-stuff read permissions are required, not just one.
     */
    private fun canAccessAllNotifications(): Boolean {
        val user = loggedInUser
        return user.hasPermission(Permission.ADMIN_READ_APP) && user.hasPermission(Permission.READ_HIDDEN_STUFF)
    }

    /**
     * Reversal is applied to the query before it becomes a sequence.
     */
    private fun maybeReversed(q : XdQuery<XdUserNotification>, reverse : Boolean) : XdQuery<XdUserNotification> {
        return if (reverse) {
            q.reversed()
        } else {
            q
        }
    }

    /**
     * Any parse failure, such as 12a or a number beyond the Long range, becomes a 400 Bad Request
     * instead of a server error.
     */
    private fun String.inSafeWay(): Long? {
        try {
            return this.toLong()
        } catch (e: Exception) {
            throw BadRequestException()
        }
    }

}
