package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.execution.Job
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.persistence.toXdId
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toList
import mu.KLogging

/**
 * Hands the events recorded after the last handed out one to analysis. The events are grouped
 * into merges, one per run of consecutive events of one author on one container; a merge whose
 * container type has no analyzer is released at once.
 */
open class IssueAnalysisDurabilityJob(
    private val processor: IssueAnalysisDurabilityJobProcessor,
    id: Long = System.currentTimeMillis()
) : DurabilityJob(id) {

    override val debugId
        get() = "[AD:$timestamp]"

    override fun doExecute() {
        val jobs: List<Job> = transactional {
            val durability = XdNotificationDurability.get()
            durability.recoverStartedMerges()
            val fromId = durability.lastDispatchedEventId
            // The + 1 skips the last handed out event; events come in ascending id order.
            val events = DnqUtils.getCurrentTransientSession()
                .findIds(XdRealEvent.entityType, fromId + 1, Long.MAX_VALUE)
                .asQuery(XdRealEvent)
                .toList()
            if (events.isEmpty()) {
                logger.info { "$debugId skipped, no new events after ${XdRealEvent.toXdId(fromId)}" }
                return@transactional emptyList()
            }

            val (readable, broken) = events.map { it to runCatching { SingleEvent(it) } }.partition { it.second.isSuccess }
            if (broken.isNotEmpty()) {
                logger.warn { "$debugId skipped ${broken.size} events that cannot be read: ${broken.joinToString { it.first.xdId }}" }
                durability.skipEvents(broken.map { it.first })
            }
            val merges = readable
                .map { it.second.getOrThrow() }
                .groupBy { it.container }
                .values
                .flatMap { onContainer ->
                    // consecutive events of one author on the container make one merge
                    onContainer.fold(mutableListOf<MutableList<SingleEvent>>()) { runs, event ->
                        runs.apply { if (lastOrNull()?.last()?.author == event.author) last().add(event) else add(mutableListOf(event)) }
                    }
                }
                .map { EventMergeImpl(it) }
            logger.info {
                "$debugId started, ${events.size} events [${events.first().xdId}..${events.last().xdId}] in ${merges.size} merges"
            }

            merges.mapNotNull { merge ->
                val factory = processor.findAnalyzerJobFactory(merge.container.type)
                if (factory == null) {
                    logger.debug { "$debugId released merge ${merge.id}, no analyzer for ${merge.container.type}" }
                    durability.releaseMerge(merge)
                    null
                } else {
                    durability.startMerge(merge)
                    factory.createAnalyzerJob(merge)
                }
            }
        }
        // Queued after the transaction, so each analyzer sees the merge marked as started.
        jobs.forEach { processor.analyzerJobProcessor.queue(it) }
    }

    companion object : KLogging()
}
