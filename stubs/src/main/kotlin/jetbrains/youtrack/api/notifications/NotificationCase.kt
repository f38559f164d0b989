// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): notification cases, their groups, headers and template descriptors.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

enum class NotificationComponentType { EMAIL_SUBJECT, EMAIL_BODY, JABBER_BODY }

interface NotificationHeader {
    val alias: String
    val value: String
}

interface NotificationTemplateDescriptor {
    val fileName: String
    val localTemplates: List<NotificationTemplateDescriptor>
}

interface NotificationGroup {
    val name: String
    val ordinal: Int
    val templates: List<NotificationTemplateDescriptor>
    val parent: NotificationGroup?
}

abstract class AbstractNotificationGroup(override val name: String, titleL10nKey: String) : NotificationGroup {
    override val ordinal: Int get() = 0
    override val parent: NotificationGroup? get() = null
}

interface NotificationCase {
    val name: String
    val header: NotificationHeader
    val isDataPersistable: Boolean
    fun getTemplateId(type: NotificationComponentType): String
}

/**
 * A case is the top group of its templates; its email and jabber templates live in subgroups.
 */
abstract class AbstractNotificationCase(name: String, titleL10nKey: String) : AbstractNotificationGroup(name, titleL10nKey), NotificationCase {
    override val templates: List<NotificationTemplateDescriptor> get() = emptyList()
    override val isDataPersistable: Boolean get() = false
}

interface DataAwareNotificationCase : NotificationCase {
    val availableVariables: Set<NotificationDataProperty<*>>
    fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor>

    /**
     * Sample data for previews: the given issue's latest change as seen by [recipient].
     */
    fun createTestData(issue: XdIssue, recipient: XdUser): NotificationData
}
