/*
 * Turns the change stored in a notification's data into a ChangeJSON. It returns null when the
 * data holds no change. The lambda handed to ChangeJSON picks a JSON shape for an entity value by
 * matching its entity type name against the constants below. Attachments get a signed relative
 * file URL. Issues, sprints, custom field prototypes and work items get their own JSON types. Any
 * other entity falls back to a name and id pair.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.charisma.main.persistentFileService
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.data.change.NotificationChangeAdapter
import jetbrains.youtrack.notifications.main.changeNotificationProperty
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.security.SignatureDuration
import kotlinx.dnq.toXd

/**
 * The first four type names come from entityType. Sprint and work item are matched by literal type
 * name strings instead.
 */
internal object IssueChangeDataSerializer {
    private val attachment = XdIssueAttachment.entityType
    private val issue = XdIssue.entityType
    private const val sprint = "Sprint"
    private val customFieldPrototype = XdCustomFieldPrototype.entityType
    private val removedFieldPrototype = XdRemovedCustomFieldPrototype.entityType
    private const val workItem = "IssueWorkItem"

    /**
     * Because of the safe call, data without changeNotificationProperty yields null rather than an
     * empty ChangeJSON.
     */
    fun createChangeJson(data: NotificationData): ChangeJSON? {
        return data[changeNotificationProperty]?.let { change: NotificationChangeAdapter ->
            ChangeJSON(change) { namedValue, name, value ->
                value.let { entity ->
                    when (entity.type) {
                        // The entity is treated as an XdPersistentFile so the file service can
                        // build a URL. That URL is relative, because absolute is false, and is
                        // signed for the notification duration.
                        attachment -> {
                            AttachmentJSON(name = name,
                                    id = entity.toIdString(),
                                    url = persistentFileService.urlOf(entity.toXd<XdPersistentFile>(), absolute = false, duration = SignatureDuration.NOTIFICATIONS))
                        }
                        issue -> PartialIssueJSON(name, entity)
                        sprint -> SprintJSON(name, entity)
                        // Both live and removed prototypes become CustomFieldJSON. These two
                        // branches receive namedValue, while all the other branches take only the
                        // name.
                        customFieldPrototype -> CustomFieldJSON(namedValue, entity)
                        removedFieldPrototype -> CustomFieldJSON(namedValue, entity)
                        workItem -> WorkItemJSON(name, entity)
                        else -> EntityValueJSON(name, entity.toIdString())
                    }
                }
            }
        }
    }
}
