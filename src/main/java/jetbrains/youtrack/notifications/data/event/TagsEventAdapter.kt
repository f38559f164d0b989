package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.persistent.XdIssueTag

/**
 * Tags added to and removed from the issue, shown by tag name.
 */
class TagsEventAdapter(event: Event) : EntityAssociationEventAdapter<XdIssueTag>(event, XdIssueTag) {

    companion object {
        private const val TITLE = "Tags"
    }

    override fun getName() = TITLE

    override fun getEntityPresentation(entity: XdIssueTag) = entity.name
}
