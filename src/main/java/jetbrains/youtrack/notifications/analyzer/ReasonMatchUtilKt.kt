/*
 * Decides which events a NotificationReason covers. filterBy and match OR the masks of the
 * saved-search and tag reasons into a search mask and a total mask, then let
 * eventNotificationMapper judge each event. The other helpers compare mention reasons with the
 * event target, and tag reasons with added or removed links.
 */
@file:JvmName("ReasonMatchUtilKt")

package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper

fun Sequence<Event>.filterBy(reason: NotificationReason): Sequence<Event> {
  // The fold starts from 0, so an empty reason list leaves the mask at 0.
  val searchMask = reason.savedSearchReasons.fold(0) { result, it: Reason -> ByteUtil.or(result, it.mask) }
  val tagMask = reason.tagReasons.fold(0) { result, it: Reason -> ByteUtil.or(result, it.mask) }
  val totalMask = ByteUtil.or(searchMask, tagMask)
  val mapper = eventNotificationMapper

  // The mapper is fetched once, and filtering stays lazy until the sequence is consumed.
  return filter { mapper.match(it, reason, searchMask, totalMask) }
}

fun NotificationReason.match(event: Event): Boolean {
  val searchMask = this.savedSearchReasons.fold(0) { result, it: Reason -> ByteUtil.or(result, it.mask) }
  val tagMask = this.tagReasons.fold(0) { result, it: Reason -> ByteUtil.or(result, it.mask) }
  val totalMask = ByteUtil.or(searchMask, tagMask)

  return eventNotificationMapper.match(event, this, searchMask, totalMask)
}

fun NotificationReason.withUserMention(event: Event) =
  this.mentionReasons.isNotEmpty() && this.mentionReasons.any { event.target == it.underlyingEntity }

/**
 * Tag reasons not flagged NOTIFY_ON_TAG are skipped before the added-link check.
 */
fun NotificationReason.hasTaggedReason(event: Event) =
  this.tagReasons
      .filter { RuleType.NOTIFY_ON_TAG.`is`(it.mask) }
      .any { it.underlyingEntity in event.addedLinks }

fun NotificationReason.hasUntaggedReason(event: Event) =
  this.tagReasons
      .filter { RuleType.NOTIFY_ON_UNTAG.`is`(it.mask) }
      .any { it.underlyingEntity in event.removedLinks }
