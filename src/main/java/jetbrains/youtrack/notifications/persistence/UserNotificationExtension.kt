/*
 * Contract for storing a notification's container entity and its events. Implementations are
 * chosen either by isApplicable or by containerEntityType.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import kotlinx.dnq.XdEntity

interface UserNotificationExtension {

  /**
   * Key under which the pool indexes this extension in byType.
   */
  val containerEntityType: String

  val isEnabledPersistentNotification: Boolean get() = true

  fun isApplicable(notification: XdUserNotification): Boolean

  fun getXdEvents(notification: XdUserNotification): List<XdAbstractEvent>

  fun writeContainer(notification: XdUserNotification, container: XdEntity?)

  fun readContainer(notification: XdUserNotification): XdEntity?

  fun writeEvents(notification: XdUserNotification, events: Sequence<Event>)

  /**
   * Returns events rebuilt from what writeEvents stored.
   */
  fun readEvents(notification: XdUserNotification): Sequence<Event>
}
