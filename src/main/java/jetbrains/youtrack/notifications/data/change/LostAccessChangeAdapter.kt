/*
 * Base for adapters sent to recipients who lost access: they expose no events, so category checks
 * are answered by three subclass predicates instead of by the event list.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator

abstract class LostAccessChangeAdapter(mergeAccumulator: EventMergeAccumulator) : MergeBasedChangeAdapter(mergeAccumulator) {

    override val events: List<EventNotificationAdapter> get() = emptyList()

    /**
     * Only PERMITTED, DELETED and PROJECT are recognized; any other name, such as "COMMENT",
     * returns false.
     */
    override fun hasEvent(categoryName: String): Boolean {
        when (categoryName) {
            "PERMITTED" -> {
                return isVisibilityUpdated()
            }
            "DELETED" -> {
                return isContainerDeleted()
            }
            "PROJECT" -> {
                return isProjectChanged()
            }
        }
        return false
    }

    abstract fun isContainerDeleted(): Boolean
    abstract fun isVisibilityUpdated(): Boolean
    abstract fun isProjectChanged(): Boolean
}
