package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * Users who voted for the issue or took their vote back, shown by their visible name.
 */
class VotersEventAdapter(event: Event) : EntityAssociationEventAdapter<XdUser>(event, XdUser) {

    companion object {
        private const val TITLE = "Voters"
    }

    override fun getName() = TITLE

    override fun getEntityPresentation(entity: XdUser) = entity.visibleName
}
