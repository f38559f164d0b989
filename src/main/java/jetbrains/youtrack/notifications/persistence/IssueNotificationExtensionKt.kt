/*
 * Declares the link from a notification to its events, and looks up the issue extension as a
 * Spring bean by name.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.persistent.XdRealEvent
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N

/**
 * When a linked event is deleted, it is cleared from this link.
 */
val XdUserNotification.events by xdLink0_N<XdUserNotification, XdRealEvent>(XdRealEvent, onDelete = OnDeletePolicy.CLEAR)

val issueNotificationExtension: UserNotificationExtension
  get() = ServiceLocator.getBean("issueNotificationExtension") as UserNotificationExtension
