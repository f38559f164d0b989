package jetbrains.youtrack.notifications.durability

import java.util.TreeSet
import org.springframework.stereotype.Component

/**
 * Local ids of the events whose merges are being analyzed right now. It lives in memory only, so
 * after a restart nothing is in analysis.
 */
@Component("analyzedIssueEventsCache")
class AnalyzedEventsCache {
    private val ids = TreeSet<Long>()

    fun add(eventIds: Collection<Long>) {
        synchronized(ids) { ids.addAll(eventIds) }
    }

    fun remove(eventIds: Collection<Long>) {
        synchronized(ids) { ids.removeAll(eventIds) }
    }

    fun clear() {
        synchronized(ids) { ids.clear() }
    }

    /**
     * Runs the action on a snapshot of the ids, in ascending order.
     */
    fun <T> read(action: (List<Long>) -> T): T = action(synchronized(ids) { ids.toList() })
}
