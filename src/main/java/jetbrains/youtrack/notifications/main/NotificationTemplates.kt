/*
 * Builds template descriptors for cases and groups. A group's descriptors come from its parent
 * case, one per component type, each named by the case's template id; no descriptor lists local
 * templates.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor

/**
 * Describes the template a case uses for one component; the case's templates include no others.
 */
fun templateDescriptor(nc: NotificationCase, componentType: NotificationComponentType, templateId: String): NotificationTemplateDescriptor =
        CaseTemplateDescriptor(nc, componentType, templateId)

/**
 * Subject and body templates of the case that is the group's parent.
 */
fun emailGroupTemplates(group: NotificationGroup): List<NotificationTemplateDescriptor> =
        groupTemplates(group, NotificationComponentType.EMAIL_SUBJECT, NotificationComponentType.EMAIL_BODY)

/**
 * Jabber has only a body template, so this gives at most one descriptor.
 */
fun jabberGroupTemplates(group: NotificationGroup): List<NotificationTemplateDescriptor> =
        groupTemplates(group, NotificationComponentType.JABBER_BODY)

private fun groupTemplates(group: NotificationGroup, vararg types: NotificationComponentType): List<NotificationTemplateDescriptor> {
    // A group whose parent is not a case has no templates.
    val nc = group.parent as? NotificationCase ?: return emptyList()
    // One descriptor per type, in the order given; for the digest case EMAIL_SUBJECT gives
    // "issue_digest_subject.ftl".
    return types.map { templateDescriptor(nc, it, nc.getTemplateId(it)) }
}

/**
 * A data class, so two descriptors are equal when case, type and file name match.
 */
private data class CaseTemplateDescriptor(
        val case: NotificationCase,
        val componentType: NotificationComponentType,
        override val fileName: String
) : NotificationTemplateDescriptor {
    override val localTemplates: List<NotificationTemplateDescriptor> get() = emptyList()
}
