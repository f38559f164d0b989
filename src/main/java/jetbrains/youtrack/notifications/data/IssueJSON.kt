/*
 * Wraps a notification issue adapter as a read-only view for serialization. Every property is a
 * getter that reads the adapter on each access. Missing or mistyped values become null, an empty
 * string or zero rather than failing.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter

class IssueJSON(private val adapter: NotificationIssueAdapter) {
    val id: String get() = adapter.id

    val entityId: String get() = adapter.adaptedEntity.toIdString()

    val project: ProjectJSON?
        get() {
            val projectLink = adapter.adaptedEntity.getLink("project")
            // With no project link on the entity, project is null rather than an empty project.
            return if (projectLink != null) ProjectJSON(projectLink) else null
        }

    val created: Long? get() = adapter.get("created") as? Long

    val resolved: Long? get() = adapter.get("resolved") as? Long

    val summary: String get() = (adapter.get("summary") as? String).orEmpty()

    val description: String get() = (adapter.get("description") as? String).orEmpty()

    val votes: Int get() = (adapter.get("votes") as? Int) ?: 0

    val isStarred: Boolean get() = adapter.isStarred

    val invisibleAttachmentCount: Int get() = adapter.invisibleAttachmentCount

    val fields get() = adapter.fields.map { FieldJSON(it) }
}
