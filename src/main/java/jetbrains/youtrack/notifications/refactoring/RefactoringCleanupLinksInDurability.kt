/*
 * Resets the notification durability record once. It picks a new epochal event id from the
 * record's current state, then clears its startedMergeBegins and releasedMergeEnds links and marks
 * the refactoring applied. The new epochal id is either the last processed event or the newest
 * created event, depending on whether the record was uninitialized and how many events lie between
 * the two.
 */
package jetbrains.youtrack.notifications.refactoring

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.lastOrNull
import mu.KLogging

class RefactoringCleanupLinksInDurability : XdRefactoring() {
    companion object : KLogging() {
        private const val DURABILITY_START_EVENT_LIMIT = 500L
        /**
         * Epochal id value that apply treats as not initialized.
         */
        const val OBSOLETE_NOT_INITIATED_ID = -2L
    }

    override fun apply() {
        val durability = XdNotificationDurability.get()
        val durabilityEntity = durability.entity
        val epochalEventId: Long = durability.epochalEventId
        // Local id of the newest releasedMergeEnds link, taken from the reversed link list; null
        // when there are no such links.
        val lastReleasedEventId: Long? = durabilityEntity.getLinks("releasedMergeEnds").reverse().first?.id?.localId
        // Falls back to -1 when no events exist.
        val lastCreatedEventId = XdRealEvent.all().lastOrNull()?.entityId?.localId ?: -1L
        logger.info {
            "Notification durability ${durability.entityId}: epochal event id $epochalEventId, " +
                    "last released event id $lastReleasedEventId, last created event id $lastCreatedEventId"
        }

        // Number of events created after the last processed one
        val lastProcessedEventId = lastReleasedEventId ?: epochalEventId
        // Example: epochal 1000, no released links and last created 1300 gives 300, which is under
        // the 500 limit, so the epochal id stays 1000; with last created 1600 the count is 600 and
        // the epochal id moves to 1600.
        val eventsToAnalyze = lastCreatedEventId - lastProcessedEventId

        when {
            epochalEventId == OBSOLETE_NOT_INITIATED_ID -> {
                durability.epochalEventId = lastCreatedEventId
                logger.info { "Durability was not initiated, epochal event id set to ${durability.epochalEventId}" }
            }

            eventsToAnalyze < DURABILITY_START_EVENT_LIMIT -> {
                durability.epochalEventId = lastProcessedEventId
                logger.info {
                    "$eventsToAnalyze events left to analyze, epochal event id set to ${durability.epochalEventId}"
                }
            }

            else -> {
                durability.epochalEventId = lastCreatedEventId
                logger.info { "Too many events to analyze, epochal event id set to ${durability.epochalEventId}" }
            }
        }

        logger.info {
            "Clearing merge links of durability, epochal event id ${durability.epochalEventId}, " +
                    "last created event id $lastCreatedEventId"
        }

        // Both link sets are cleared in every branch, after the epochal id is set.
        DirectedAssociationSemantics.clearToMany(
            durabilityEntity, "startedMergeBegins"
        )
        DirectedAssociationSemantics.clearToMany(
            durabilityEntity, "releasedMergeEnds"
        )

        markApplied()
    }
}
