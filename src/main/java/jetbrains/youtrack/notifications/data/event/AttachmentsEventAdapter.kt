/*
 * Presents an attachment event under the title Attachment, showing each attachment by its name.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd

class AttachmentsEventAdapter(event: Event) :
    EntityAssociationEventAdapter<XdIssueAttachment>(event, XdIssueAttachment) {

    companion object {
        private const val TITLE = "Attachment"
    }


    override fun getName() = TITLE

    override fun getEntityPresentation(entity: XdIssueAttachment) = entity.name

    /**
     * An event adds to the removed list only when its type is REMOVE, and to the added list below
     * only when it is ADD, so any other type gives empty lists for both.
     */
    override fun getRemovedValues() =
        if (event.type == XdEventType.REMOVE) wrap() else emptyList()


    override fun getAddedValues() = if (event.type == XdEventType.ADD) wrap() else emptyList()

    private fun wrap(): Iterable<XdIssueAttachment> = listOf(event.target.toXd<XdIssueAttachment>())
}
