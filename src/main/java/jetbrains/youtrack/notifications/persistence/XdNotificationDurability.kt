package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import jetbrains.youtrack.notifications.durability.getAnalyzedIssueEventsCache
import kotlinx.dnq.singleton.XdSingletonEntityType
import mu.KLoggable
import mu.KLogger

/**
 * The analysis durability of issue events: which events were already analyzed for notifications.
 */
class XdNotificationDurability(entity: Entity) : XdEventMergeDurability(entity) {

    override val title get() = "AD"

    override val analyzedEventsCache: AnalyzedEventsCache get() = getAnalyzedIssueEventsCache()

    companion object : XdSingletonEntityType<XdNotificationDurability>("NotificationDurability", LegacyStoreContainer), KLoggable {
        override val logger: KLogger = logger()

        /**
         * On first creation the analysis starts after the last existing event, so a new
         * installation does not notify about old changes.
         */
        override fun XdNotificationDurability.initSingleton() {
            epochalEventId = XdRealEvent.lastId
        }
    }
}
