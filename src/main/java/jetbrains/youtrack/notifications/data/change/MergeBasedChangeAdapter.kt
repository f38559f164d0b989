/*
 * Takes a change's author, first and last timestamps and id from the accumulator's merge.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator

abstract class MergeBasedChangeAdapter(
    protected var mergeAccumulator: EventMergeAccumulator
) : AbstractChangeAdapter() {

    /**
     * This is a getter rather than a stored value, so reassigning mergeAccumulator makes every
     * property below follow the new merge.
     */
    private val merge: EventMerge get() = mergeAccumulator.merge

    override val author: Entity get() = merge.author

    override val startTimestamp: Long get() = merge.firstTimestamp

    override val endTimestamp: Long get() = merge.lastTimestamp

    override val id: String get() = merge.id
}
