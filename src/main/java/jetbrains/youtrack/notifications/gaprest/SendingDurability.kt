/*
 * Reports how far notification sending has got: it stores the local ids of the last sent user and
 * open notifications and compares them with the newest ids in the database. The newest ids are
 * getters that query all notifications on every read, so isEmpty reflects the current state each
 * time it is called.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.getSendingDurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.NO_ENTITIES_ID
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.query.lastOrNull

open class SendingDurability : Durability() {
    override val xdEntity: XdSendingDurability by entityDelegate()

    open val sentUserNotificationId: Long by long().by("lastSentUserNotificationId")
    open val sentOpenNotificationId: Long by long().by("lastSentOpenNotificationId")

    /**
     * Local id of the last user notification the query returns, or NO_ENTITIES_ID when there are
     * none.
     */
    open val lastUserNotificationId: Long
        get() = XdUserNotification.all().lastOrNull()?.entityId?.localId ?: NO_ENTITIES_ID

    open val lastOpenNotificationId: Long
        get() = XdOpenNotification.all().lastOrNull()?.entityId?.localId ?: NO_ENTITIES_ID

    override val durabilityProcessor: DurabilityJobProcessor
        get() = getSendingDurabilityJobProcessor()

    /**
     * Both pairs must be equal; for example, a sent user id of 41 against a newest id of 42 gives
     * false even if the open ids match.
     */
    override fun isEmpty(): Boolean {
        return sentUserNotificationId == lastUserNotificationId
                && sentOpenNotificationId == lastOpenNotificationId
    }
}
