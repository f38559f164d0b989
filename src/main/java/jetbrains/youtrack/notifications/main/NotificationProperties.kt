package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.api.notifications.SerializableNotificationDataProperty
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.data.change.NotificationChangeAdapter
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdIssue

/**
 * Why the recipient is notified. Stored as the plain fields of each subreason, grouped by kind,
 * and read back as reasons holding the same fields.
 */
val reasonNotificationProperty = SerializableNotificationDataProperty<NotificationReason, Map<String, Any?>>("reason",
        { reason ->
            mapOf(
                    SAVED_SEARCH to reason.savedSearchReasons.map { it.toMap() },
                    TAG to reason.tagReasons.map { it.toMap() },
                    MENTION to reason.mentionReasons.map { it.toMap() },
                    CLUSTER to reason.clusterReason?.toMap()
            )
        },
        { map ->
            CompositeReason().apply {
                savedSearchReasons.addAll(map.reasons(SAVED_SEARCH))
                tagReasons.addAll(map.reasons(TAG))
                mentionReasons.addAll(map.reasons(MENTION))
                @Suppress("UNCHECKED_CAST")
                clusterReason = (map[CLUSTER] as Map<String, Any?>?)?.let { StoredReason(it) }
            }
        })

val changeNotificationProperty = NotificationDataProperty<NotificationChangeAdapter>("change")

/**
 * True when the recipient lost access to the issue with this change.
 */
val lastNotificationNotificationProperty = booleanProperty("lastNotification")

/**
 * True when the recipient was not notified about the issue before.
 */
val initNotificationNotificationProperty = booleanProperty("initNotification")

/**
 * True when the recipient gets the change only as a watcher of the duplicate cluster root.
 */
val onlyViaDuplicateNotificationProperty = booleanProperty("onlyViaDuplicate")

val clusterRootNotificationProperty = NotificationDataProperty<NotificationIssueAdapter>("clusterRoot")

/**
 * Pre-rendered parts of a notification.
 */
val subjectNotificationProperty = NotificationDataProperty<String>("subject")
val htmlBodyNotificationProperty = NotificationDataProperty<String>("htmlBody")
val textBodyNotificationProperty = NotificationDataProperty<String>("textBody")

private const val SAVED_SEARCH = "savedSearch"
private const val TAG = "tag"
private const val MENTION = "mention"
private const val CLUSTER = "cluster"

private fun booleanProperty(name: String) = SerializableNotificationDataProperty<Boolean, Boolean>(name, { it }, { it })

private fun Reason.toMap(): Map<String, Any?> = mapOf(
        "type" to type,
        "name" to name,
        "issueId" to issueId,
        "mask" to mask,
        "entity" to underlyingEntity.toIdString()
)

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.reasons(key: String): List<Reason> =
        (this[key] as List<Map<String, Any?>>?).orEmpty().map { StoredReason(it) }

/**
 * A reason read back from a stored notification.
 */
private data class StoredReason(
        override val type: String,
        override val name: String,
        override val issueId: String,
        override val mask: Int,
        val entityId: String
) : Reason {
    constructor(map: Map<String, Any?>) : this(map["type"] as String, map["name"] as String,
            map["issueId"] as String, (map["mask"] as Number).toInt(), map["entity"] as String)

    override val underlyingEntity: Entity
        get() = entityId.split('-').let { (typeId, localId) ->
            XdIssue.storeContainer.store.getEntity(EntityId(typeId.toInt(), localId.toLong()))
        }

    override fun toString() = "$type#$entityId"
}
