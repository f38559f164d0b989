/*
 * Stores one record of the highest user-notification and open-notification ids already sent. When
 * the record is created, and again on each reset, both markers move to the current last ids, so
 * notifications up to that point count as sent.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.transactional
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdLongProp
import mu.KLoggable
import mu.KLogger

class XdSendingDurability(entity: Entity) : XdDurability(entity) {

  /**
   * The maximum Id of the already sent [XdUserNotification]
   */
  var lastSentUserNotificationId by xdLongProp()

  /**
   * The maximum Id of the already sent [XdOpenNotification]
   */
  var lastSentOpenNotificationId by xdLongProp()


  /**
   * Used as the bracketed prefix in the reset log lines.
   */
  override val title get() = "SD"

  /**
   * Both assignments share one transactional block, and each logs its old and new value first.
   */
  override fun doReset() {
    transactional {
      XdUserNotification.lastId.let {
        logger.info { "[$title] resetting last sent UserNotification id: $lastSentUserNotificationId -> $it" }
        lastSentUserNotificationId = it
      }

      XdOpenNotification.lastId.let {
        logger.info { "[$title] resetting last sent OpenNotification id: $lastSentOpenNotificationId -> $it" }
        lastSentOpenNotificationId = it
      }
    }
  }

  companion object : XdSingletonEntityType<XdSendingDurability>("SendingDurability", LegacyStoreContainer), KLoggable {
    override val logger: KLogger = logger()

    /**
     * Runs when the singleton is first created.
     */
    override fun XdSendingDurability.initSingleton() {
      lastSentUserNotificationId = XdUserNotification.lastId
      lastSentOpenNotificationId = XdOpenNotification.lastId
    }
  }
}
