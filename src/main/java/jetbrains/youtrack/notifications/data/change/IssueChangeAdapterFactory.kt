/*
 * Specializes the change adapter factory for a single issue snapshot given at construction.
 * Recipients who lost access get a LostAccessIssueChangeAdapter, and others get an
 * IssueChangeAdapter over their visible events, both bound to that same snapshot.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator

class IssueChangeAdapterFactory(private val issueSnapshot: NotificationIssueAdapter) : AbstractChangeAdapterFactory() {

    override fun createLostAccessChangeAdapter(mergeAccumulator: EventMergeAccumulator): NotificationChangeAdapter {
        return LostAccessIssueChangeAdapter(mergeAccumulator, issueSnapshot)
    }

    override fun createGeneralChangeAdapter(mergeAccumulator: EventMergeAccumulator,
                                            watchedVisibleAdapters: List<EventNotificationAdapter>): NotificationChangeAdapter {
        return IssueChangeAdapter(mergeAccumulator, watchedVisibleAdapters, issueSnapshot)
    }
}
