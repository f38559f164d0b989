/*
 * Finds notifications created after the last persisted markers and schedules delivery jobs for
 * each of them. doExecute loads the XdSendingDurability record and calls process twice, once for
 * user notifications and once for open notifications. Each call stores the id it returns as the
 * new marker for its kind. process fetches ids above the marker, keeps notifications not newer
 * than the job's timestamp, logs what it found, and hands them to send. send returns the id of the
 * last notification it handled, or null, in which case the old marker is kept.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.persistence.NO_ENTITIES_ID
import jetbrains.youtrack.notifications.persistence.toXdId
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.sending.notificationChannelService
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toList
import mu.KLogging

open class SendingDurabilityJob(id: Long = System.currentTimeMillis()) : DurabilityJob(id) {

    override val debugId
        get() = "[SD:$timestamp]"

    override fun doExecute() {
        val durability = transactional { XdSendingDurability.get() }

        // The user notification marker is written in its own transaction before open notifications
        // are looked at.
        transactional {
            durability.lastSentUserNotificationId = process(
                xdEntityType = XdUserNotification,
                fromId = durability.lastSentUserNotificationId,
                till = timestamp
            )
        }

        transactional {
            durability.lastSentOpenNotificationId = process(
                xdEntityType = XdOpenNotification,
                fromId = durability.lastSentOpenNotificationId,
                till = timestamp
            )
        }
    }

    private fun <T : XdNotification> process(
        xdEntityType: XdEntityType<out T>,
        fromId: Long,
        till: Long
    ): Long {

        val transaction = DnqUtils.getCurrentTransientSession()
        // Only ids strictly greater than fromId are read, so the notification already recorded as
        // sent is not handled again; for example, fromId 41 starts the scan at 42.
        val notificationIds = transaction.findIds(xdEntityType.entityType, fromId + 1, Long.MAX_VALUE)
        val notifications =
            notificationIds
                .asQuery(XdNotification)
                .toList()
                .filter { it.timestamp <= till }

        when {
            notifications.isEmpty() -> {
                if (fromId == NO_ENTITIES_ID) {
                    logger.info {
                        "$debugId skipped, database has no ${xdEntityType.entityType} yet"
                    }
                } else {
                    logger.info {
                        "$debugId skipped, no new unprocessed ${xdEntityType.entityType} (" +
                            "${xdEntityType.toXdId(fromId)}..X)"
                    }
                }
            }
            else -> {
                logger.info {
                    "$debugId started, processing ${xdEntityType.entityType} " +
                        "[${notifications.first().xdId}..${notifications.last().xdId}]"
                }
            }
        }

        // An empty list makes send return null, so the marker stays at fromId.
        return send(notifications) ?: fromId
    }

    /**
     * Returns the local id of the last notification in the list, whether or not its jobs were
     * scheduled, or null for an empty list.
     */
    fun send(notifications: List<XdNotification>): Long? {
        var lastSentId: Long? = null
        notifications.forEach { notification ->
            try {
                // takeIf turns an empty job list into null, so only then does the run branch log
                // that no channel applies.
                notificationChannelService.createNotificationJobs(notification).takeIf { it.isNotEmpty() }?.forEach {
                    it.schedule()
                } ?: run {
                    XdSendingDurability.logger.info {
                        "${notification.debugInfo} -> X, no suitable channels"
                    }
                }
            } catch (t: Throwable) {
                // The failure is logged, and the loop goes on with the next notification.
                logger.error {
                    "${notification.debugInfo} -> X, ${t.message}"
                }
            } finally {
                // a notification counts as processed even if scheduling it failed
                lastSentId = notification.entityId.localId
            }
        }
        return lastSentId
    }

    companion object : KLogging()
}
