/*
 * Chooses which change adapter a recipient gets for a batch of merged events. A recipient who lost
 * access gets the lost-access adapter whatever the events are. Otherwise the non-silent events are
 * kept only if they match the recipient's reason, are visible to the recipient and are rejected by
 * no notification filter. A general adapter is built only when at least one event survives.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.match
import jetbrains.youtrack.notifications.analyzer.notificationFilters

abstract class AbstractChangeAdapterFactory {

    fun createChangeAdapter(mergeAccumulator: EventMergeAccumulator, recipient: XdUser,
                            recipientReason: NotificationReason, recipientLostAccess: Boolean): NotificationChangeAdapter? {
        if (recipientLostAccess) {
            return createLostAccessChangeAdapter(mergeAccumulator)
        }
        // An empty filtered list yields null, meaning there is nothing to notify this recipient
        // about.
        return getReasonedVisibleAdapters(mergeAccumulator, recipient, recipientReason).takeIf { it.isNotEmpty() }?.run {
            createGeneralChangeAdapter(mergeAccumulator, this)
        }
    }

    abstract fun createLostAccessChangeAdapter(mergeAccumulator: EventMergeAccumulator): NotificationChangeAdapter

    abstract fun createGeneralChangeAdapter(mergeAccumulator: EventMergeAccumulator,
                                            watchedVisibleAdapters: List<EventNotificationAdapter>): NotificationChangeAdapter

    private fun getReasonedVisibleAdapters(mergeAccumulator: EventMergeAccumulator, recipient: XdUser,
                                           recipientReason: NotificationReason): List<EventNotificationAdapter> {
        // Visibility is evaluated on behalf of the recipient
        val manager = principalManager
        try {
            // The recipient becomes the temporary principal so that isVisible() checks their
            // permissions; the finally block unsets it even if a filter or visibility check
            // throws.
            manager.setTemporaryServerPrincipal(recipient.entity)
            return mergeAccumulator.nonSilentAdapters.filter { eventAdapter ->
                recipientReason.match(eventAdapter.event)
                        && eventAdapter.event.isVisible()
                        && notificationFilters.none {
                    it.reject(recipientReason, eventAdapter.event, recipient.entity)
                }
            }
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
    }
}
