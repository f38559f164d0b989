// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): why a user is notified, and the filter that can veto it.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

interface Reason {
    val mask: Int
    val type: String
    val name: String
    val issueId: String
    val underlyingEntity: Entity
}

interface NotificationReason {
    val savedSearchReasons: Set<Reason>
    val tagReasons: Set<Reason>
    val mentionReasons: Set<Reason>
    val clusterReason: Reason?
    val subreasons: List<Reason>
}

interface NotificationFilter {
    fun reject(reason: NotificationReason, event: Event, recipient: Entity): Boolean
}
