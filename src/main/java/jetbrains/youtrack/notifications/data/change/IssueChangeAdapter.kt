/*
 * Issue change adapter whose events are only the ones already filtered for the recipient; the
 * merge accumulator is handed to MergeBasedChangeAdapter, and the issue snapshot is kept as a
 * public property.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator

open class IssueChangeAdapter(mergeAccumulator: EventMergeAccumulator,
                              private val visibleEventAdapters: Iterable<EventNotificationAdapter>,
                              val issue: NotificationIssueAdapter)
    : MergeBasedChangeAdapter(mergeAccumulator) {

    override val events: Iterable<EventNotificationAdapter> get() = visibleEventAdapters
}
