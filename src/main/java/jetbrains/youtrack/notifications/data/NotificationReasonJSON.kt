package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason

/**
 * Lists the reasons by kind; each names its type, its shown name and the entity behind it (the
 * watch folder, the mentioning issue or comment, the cluster root).
 */
class NotificationReasonJSON(private val reason: NotificationReason) {
    val mentionReasons: List<ReasonJSON> get() = reason.mentionReasons.map { ReasonJSON(it) }
    val savedSearchReasons: List<ReasonJSON> get() = reason.savedSearchReasons.map { ReasonJSON(it) }
    val tagReasons: List<ReasonJSON> get() = reason.tagReasons.map { ReasonJSON(it) }
    val clusterReason: ReasonJSON? get() = reason.clusterReason?.let { ReasonJSON(it) }

    class ReasonJSON(private val reason: Reason) {
        val type: String get() = reason.type
        val name: String get() = reason.name
        val entityId: String get() = reason.underlyingEntity.toIdString()
        val issueId: String? get() = reason.issueId
    }
}
