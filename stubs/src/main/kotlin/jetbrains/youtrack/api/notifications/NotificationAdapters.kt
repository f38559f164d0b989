// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): the template-side views of issues, fields and entities.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity

interface NotificationEntityAdapter {
    val adaptedEntity: Entity
}

interface NotificationIssueAdapter : NotificationEntityAdapter {
    fun get(key: String): Any?
    val id: String
    val isStarred: Boolean
    val isResolved: Boolean
    val invisibleAttachmentCount: Int
    val attachments: Iterable<Entity>
    val comments: Iterable<Entity>
    val tags: Iterable<Entity>
    val linkRoles: List<String>
    fun getLinkedIssues(linkRole: String): Iterable<Entity>
    val fields: List<NotificationFieldAdapter>
}

interface NotificationFieldAdapter {
    val name: String
    val value: Any?
    val backgroundColor: String?
    val foregroundColor: String?
    val isMultiValue: Boolean
    val type: String
}
