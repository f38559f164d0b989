package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.gaprest.notificationPool
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/**
 * An entity that is created for each notification and received by a certain User.
 */
class XdUserNotification(entity: Entity) : XdNotification(entity) {

  /**
   * Recipient of the notification
   */
  var recipient by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

  /**
   * Sender of the notification (if any)
   */
  var sender by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

  /**
   * Cluster issue of the notification (if any)
   */
  var cluster by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

  /**
   * Name of the case used to look up the notification case
   */
  var caseName by xdStringProp()

  /**
   * Additional data used for case-specific purposes.
   */
  var notificationData by xdBlobStringProp()

  /**
   * True iff the notification was read by user
   */
  var read by xdBooleanProp()

  /**
   * Null when caseName is unset or when no case in notificationPool has that name. It is looked up
   * on every read rather than stored.
   */
  val case: NotificationCase?
    get() = caseName?.let { notificationPool.findNotificationCaseByName(it) }

  /**
   * Builds a one-line summary such as [id:alias:timestamp:PRJ-1:first#last:sender#recipient].
   * Unknown parts print as ?? or ?-?.
   */
  override val debugInfo: String get() {
    val extension = findUserNotificationExtension(this)
    // Null when there are no events, so the event range is left out instead of first() failing on
    // an empty list.
    val xdEvents = extension.getXdEvents(this).toList().takeIf { it.isNotEmpty() }
    val xdProjectDocument = extension.readContainer(this) as? XdProjectDocument
    val debugEntity = xdProjectDocument?.idReadable ?: "?-?"
    return buildString {
      append("[")
      append(xdId).append(":")
      append(case?.header?.alias ?: "??").append(":")
      append(timestamp).append(":")
      append(debugEntity).append(":")
      xdEvents?.let {
        append(it.first().xdId).append("#")
        append(it.last().xdId).append(":")
      }
      append(sender?.xdId ?: "?-?").append("#").append(recipient.xdId)
      append("]")
    }
  }

  companion object : XdNaturalEntityType<XdUserNotification>("UserNotification", LegacyStoreContainer)
}
