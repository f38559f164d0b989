/*
 * Runs the subclass's doPersist() only while xdNotificationsConfig.enablePersistentNotifications
 * is set and returns the saved notification's xdId; otherwise it logs a warning and returns null.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.notifications.persistence.XdNotification
import mu.KLogging

abstract class AbstractNotificationPersistJob : NotificationPersistJob {
    override fun persist(): String? {
        return when {
            isEnabled() -> doPersist()?.xdId
            else -> {
                logger.warn { "$contentInfo: is not persisted, persistent notification is disabled in config" }
                null
            }
        }
    }

    /**
     * A null result means nothing was stored, and persist() then returns null too.
     */
    abstract fun doPersist(): XdNotification?

    private fun isEnabled() = xdNotificationsConfig.enablePersistentNotifications

    companion object : KLogging()
}
