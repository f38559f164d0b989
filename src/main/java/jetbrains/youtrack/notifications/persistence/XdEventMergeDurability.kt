package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp

/**
 * Remembers how far the events were analyzed, so that every event is analyzed once even across
 * restarts. Events are analyzed in merges (one author's changes of one container); merges run
 * concurrently and finish in any order.
 *
 * - every event with a local id up to [epochalEventId] is analyzed and released, but for merges
 *   still in analysis when [releaseLockedEvents] moved the epoch past them;
 * - [startedMergeBegins] holds the first event of each merge in analysis;
 * - [releasedMergeEnds] holds the last event of each released merge above the epoch, which cannot
 *   move past a merge still in analysis.
 *
 * The ids of the events in analysis are kept in memory by [analyzedEventsCache].
 */
abstract class XdEventMergeDurability(entity: Entity) : XdDurability(entity) {

    var epochalEventId by xdLongProp()

    val startedMergeBegins by xdLink0_N(XdRealEvent, onTargetDelete = OnDeletePolicy.CLEAR)

    val releasedMergeEnds by xdLink0_N(XdRealEvent, onTargetDelete = OnDeletePolicy.CLEAR)

    abstract val analyzedEventsCache: AnalyzedEventsCache

    /**
     * The analyzed events that still wait for earlier merges before the epoch moves past them.
     */
    val processedEvents: List<Entity>
        get() = releasedMergeEnds.toList().map { it.entity }

    /**
     * The largest local id of an event handed out for analysis, or the epoch when it is larger.
     */
    val lastDispatchedEventId: Long
        get() {
            val lastReleased = releasedMergeEnds.toList().maxOfOrNull { it.entityId.localId } ?: NO_ENTITIES_ID
            val lastInAnalysis = analyzedEventsCache.read { it.lastOrNull() } ?: NO_ENTITIES_ID
            return maxOf(epochalEventId, lastReleased, lastInAnalysis)
        }

    /**
     * Marks the merge as in analysis.
     */
    fun startMerge(merge: EventMerge) {
        merge.events.first().entity?.let { startedMergeBegins.add(it.toXd<XdRealEvent>()) }
        analyzedEventsCache.add(merge.eventIds())
    }

    /**
     * Marks the merge as analyzed and moves the epoch as far as the merges still in analysis allow.
     */
    fun releaseMerge(merge: EventMerge) {
        merge.events.first().entity?.let { startedMergeBegins.remove(it.toXd<XdRealEvent>()) }
        merge.events.last().entity?.let { releasedMergeEnds.add(it.toXd<XdRealEvent>()) }
        moveEpoch(merge.eventIds().toSet())
    }

    /**
     * Marks events that cannot be analyzed (e.g. their container is gone) as handled.
     */
    fun skipEvents(events: List<XdRealEvent>) {
        events.maxByOrNull { it.entityId.localId }?.let { releasedMergeEnds.add(it) }
        moveEpoch(emptySet())
    }

    /**
     * Forgets the merge's events in memory; called whether or not the analysis succeeded.
     */
    fun releaseAnalyzedEvents(merge: EventMerge) {
        analyzedEventsCache.remove(merge.eventIds())
    }

    /**
     * Moves the epoch to the last released event, past merges still in analysis, and drops the
     * marks of released merges. A merge still in analysis finishes without moving the epoch back.
     */
    fun releaseLockedEvents(action: String) {
        val before = epochalEventId
        epochalEventId = maxOf(before, releasedMergeEnds.toList().maxOfOrNull { it.entityId.localId } ?: NO_ENTITIES_ID)
        releasedMergeEnds.clear()
        logger.info { "[$title] locked events were released due to $action, epochal event id: $before -> $epochalEventId" }
    }

    /**
     * Starts over from the last created event: older events will not be analyzed.
     */
    override fun doReset() {
        val lastEventId = XdRealEvent.lastId
        logger.info { "[$title] resetting epochal event id: $epochalEventId -> $lastEventId" }
        epochalEventId = lastEventId
        startedMergeBegins.clear()
        releasedMergeEnds.clear()
    }

    /**
     * After a restart no merge is in analysis, but merges started before it may still be marked.
     * Their events are handed out again: the epoch stays, and the marks are dropped.
     */
    fun recoverStartedMerges(): Boolean {
        val stale = startedMergeBegins.toList()
        if (stale.isEmpty() || analyzedEventsCache.read { it.isNotEmpty() }) return false
        logger.warn { "[$title] ${stale.size} merges were in analysis before restart, their events are analyzed again from ${epochalEventId + 1}" }
        startedMergeBegins.clear()
        releasedMergeEnds.clear()
        return true
    }

    private fun moveEpoch(leaving: Set<Long>) {
        val firstInAnalysis = analyzedEventsCache.read { ids -> ids.firstOrNull { it !in leaving } }
        val newEpoch = if (firstInAnalysis != null) {
            firstInAnalysis - 1
        } else {
            maxOf(epochalEventId, releasedMergeEnds.toList().maxOfOrNull { it.entityId.localId } ?: NO_ENTITIES_ID)
        }
        if (newEpoch > epochalEventId) {
            epochalEventId = newEpoch
        }
        releasedMergeEnds.toList().filter { it.entityId.localId <= epochalEventId }.forEach { releasedMergeEnds.remove(it) }
    }

    private fun EventMerge.eventIds(): List<Long> = events.mapNotNull { it.entity?.id?.localId }

    companion object : XdNaturalEntityType<XdEventMergeDurability>("EventMergeDurability", LegacyStoreContainer)
}
