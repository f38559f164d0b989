package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.persistent.XdIssueTag

/**
 * A star set or taken off: the star tag added to or removed from the issue, shown by the login of
 * the user whose star it is.
 */
class StarEventAdapter(event: Event) : EntityAssociationEventAdapter<XdIssueTag>(event, XdIssueTag) {

    companion object {
        private const val TITLE = "Star"
    }

    override fun getName() = TITLE

    override fun getEntityPresentation(entity: XdIssueTag) = entity.owner.login
}
