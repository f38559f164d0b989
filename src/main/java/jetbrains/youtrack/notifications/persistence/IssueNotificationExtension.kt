/*
 * Stores notifications whose container is an issue: the container is kept as the notification's
 * issue, and the events are kept as links to real events. writeEvents filters the incoming events
 * down to live entities. readEvents rebuilds the events from the issue through the rollback
 * service, using the multipliers held in the list.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.EventMultiplier
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.event.rollback.multiplier.AddIssueCommentEventMultiplier
import jetbrains.youtrack.event.rollback.multiplier.AddIssueEventMultiplier
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class IssueNotificationExtension : UserNotificationExtension {

  /**
   * Passed to the rollback service on each readEvents call, so that added issues and added
   * comments are expanded when events are rebuilt.
   */
  private val multipliers: List<EventMultiplier> = listOf(
    AddIssueEventMultiplier(),
    AddIssueCommentEventMultiplier()
  )

  override val containerEntityType get() = XdIssue.entityType

  /**
   * The container must be an XdIssue or null; any other entity fails the cast.
   */
  override fun writeContainer(notification: XdUserNotification, container: XdEntity?) {
    notification.issue = container as XdIssue?
  }

  override fun readContainer(notification: XdUserNotification): XdEntity? = notification.issue

  override fun getXdEvents(notification: XdUserNotification): List<XdAbstractEvent> = notification.events.toList()

  override fun isApplicable(notification: XdUserNotification): Boolean = readContainer(notification) != null

  override fun writeEvents(notification: XdUserNotification, events: Sequence<Event>) {
    // Drops events that have no entity or whose entity is removed, and removes duplicates before
    // linking.
    notification.events.addAll(events.mapNotNull { it.entity?.toXd<XdRealEvent>()?.takeIf { !it.isRemoved } }.distinct())
  }

  /**
   * Throws when the notification has no issue, so writeContainer must have set one before this is
   * called.
   */
  override fun readEvents(notification: XdUserNotification) = notification.issue?.run { eventRollbackService.createEvents(this, notification.events, multipliers = multipliers) }
    ?: throw IllegalArgumentException("No issue provided")
}
