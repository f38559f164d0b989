package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.getIssueAnalysisDurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.NO_ENTITIES_ID
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import kotlinx.dnq.query.lastOrNull

open class AnalysisDurability : Durability() {
    override val xdEntity: XdNotificationDurability by entityDelegate()

    /**
     * Every event up to this id is analyzed.
     */
    open val epochalEventId: Long by long()

    /**
     * -1 when no events are stored.
     */
    open val lastEventId: Long
        get() = XdRealEvent.all().lastOrNull()?.entityId?.localId ?: NO_ENTITIES_ID

    override val durabilityProcessor: DurabilityJobProcessor
        get() = getIssueAnalysisDurabilityJobProcessor()

    /**
     * True when the analysis has caught up with the newest event.
     */
    override fun isEmpty(): Boolean = epochalEventId == lastEventId
}
