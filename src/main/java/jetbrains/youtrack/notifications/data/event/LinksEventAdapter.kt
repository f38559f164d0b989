/*
 * Adapts a link-change event into an association between issues. The change is named by the
 * capitalized link role, and each linked issue is shown by its readable ID.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.apache.commons.lang.StringUtils

class LinksEventAdapter(event: Event, private val linkRole: String) : EntityAssociationEventAdapter<XdIssue>(event, XdIssue) {

    override fun getName(): String = StringUtils.capitalize(linkRole)
    override fun getEntityPresentation(entity: XdIssue) = entity.idReadable
}
