/*
 * Gathers the notification templates, groups and cases that Spring injects, and answers lookups
 * over them. Each case is split into an email subgroup and a jabber subgroup. These are built
 * fresh on every findSubgroups call and are never stored. allTemplates joins the injected
 * descriptors with one descriptor per case and component type. Variable lookup walks the subgroup
 * templates of each case, including their nested local templates, to find the cases that use a
 * template.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.AbstractNotificationGroup
import jetbrains.youtrack.api.notifications.DataAwareNotificationCase
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("notificationPool")
class NotificationPool {

    /**
     * With required = false, the empty default stays in place when no beans of this type exist.
     */
    @Autowired(required = false)
    private var descriptors: List<NotificationTemplateDescriptor> = emptyList()
    @Autowired(required = false)
    private var groups: List<NotificationGroup> = emptyList()
    @Autowired(required = false)
    var cases: List<NotificationCase> = emptyList()

    /**
     * Computed once, on first access, so cases assigned later are not reflected here.
     */
    val allTemplates: List<NotificationTemplateDescriptor> by lazy {
        descriptors + cases.flatMap { nc ->
            NotificationComponentType.values().map { templateDescriptor(nc, it, nc.getTemplateId(it)) }
        }
    }

    /**
     * A null group selects the groups whose parent is null. Both synthetic subgroups have ordinal
     * 3, so the stable sort keeps email before jabber.
     */
    fun findSubgroups(group: NotificationGroup? = null): List<NotificationGroup> =
        (when (group) {
            is AbstractNotificationCase -> listOf(createEmailGroup(group), createJabberGroup(group))
            else -> groups.filter { it.parent == group }
        }).sortedBy { it.ordinal }

    /**
     * Returns the first case whose template id for any component type equals templateId, or null.
     */
    fun findNotificationCase(templateId: String) =
        cases.find { nc -> NotificationComponentType.values().any { nc.getTemplateId(it) == templateId } }

    /**
     * Only data-aware cases can match. A case matches on its own template id or on the file name
     * of a template it requires.
     */
    fun findNotificationCasesUsing(templateId: String) =
        cases.mapNotNull { nc ->
            (nc as? DataAwareNotificationCase)?.takeIf {
                NotificationComponentType.values().any { type ->
                    it.getTemplateId(type) == templateId || it.requiresTemplates(type).any { it.fileName == templateId }
                }
            }
        }

    fun findNotificationCaseByName(name: String) =
        cases.find { it.name == name }

    fun findAvailableVariables(templateId: String): Set<NotificationDataProperty<*>> {
        val baseVariables = mutableSetOf<NotificationDataProperty<*>>()
        // Only the variables offered by every case that uses the template
        val additionalVariables = cases.filterIsInstance<DataAwareNotificationCase>().filter { danc ->
            val group = danc as? NotificationGroup
            // The fold starts at null, so the first matching case's set is taken whole and each
            // later set is intersected with it. For example, {a,b} then {b,c} gives {b}, and no
            // matching case gives the empty set.
            group != null && usesTemplate(group, templateId)
        }.fold<DataAwareNotificationCase, Set<NotificationDataProperty<*>>?>(null) { seed, danc ->
            seed?.intersect(danc.availableVariables) ?: danc.availableVariables
        } ?: emptySet()
        return baseVariables union additionalVariables
    }

    /**
     * True if a subgroup template's file name matches, either directly or anywhere in its nested
     * local templates.
     */
    private fun usesTemplate(group: NotificationGroup, templateId: String): Boolean {
        val subgroups = findSubgroups(group)
        return subgroups.any { it.templates.any { it.fileName == templateId } } ||
                subgroups.any { it.templates.any { depthSearch(it, templateId) } }
    }

    private fun depthSearch(descriptor: NotificationTemplateDescriptor, templateId: String): Boolean =
        descriptor.fileName == templateId || descriptor.localTemplates.any { depthSearch(it, templateId) }

    private fun createEmailGroup(case: AbstractNotificationCase): NotificationGroup =
        object : AbstractNotificationGroup(EMAIL_SUBGROUP_NAME, EMAIL_GROUP_TITLE_L10N) {
            override val ordinal = 3
            // Lazy, so the templates are built only when first read, with this group passed in.
            override val templates by lazy { emailGroupTemplates(this) }
            // The parent points back to the case, although the injected groups list never contains
            // these groups.
            override val parent: NotificationGroup? = case
        }

    private fun createJabberGroup(case: AbstractNotificationCase): NotificationGroup =
        object : AbstractNotificationGroup(JABBER_SUBGROUP_NAME, JABBER_GROUP_TITLE_L10N) {
            override val ordinal = 3
            override val templates by lazy { jabberGroupTemplates(this) }
            override val parent: NotificationGroup? = case
        }


    /**
     * Builds the same descriptor that allTemplates builds for one case and one component type.
     */
    internal fun createTemplateDescriptor(case: AbstractNotificationCase, componentType: NotificationComponentType) =
        templateDescriptor(case, componentType, case.getTemplateId(componentType))

    companion object {
        private const val EMAIL_SUBGROUP_NAME = "email"
        private const val EMAIL_GROUP_TITLE_L10N = "NotificationGroup.Email_group_title"
        private const val JABBER_SUBGROUP_NAME = "jabber"
        private const val JABBER_GROUP_TITLE_L10N = "NotificationGroup.Jabber_group_title"
    }
}
