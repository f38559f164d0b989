package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * A move to another project: the removed link is the old project, the added one the new, shown by
 * name, e.g. "Project: Alpha→Beta".
 */
class ProjectEventAdapter(event: Event) : EntityAssociationEventAdapter<XdProject>(event, XdProject) {

    companion object {
        private const val TITLE = "Project"
        private const val DELIMITER = ": "
        private const val CHANGE = "\u2192"
    }

    override fun getName() = TITLE

    override fun getEntityPresentation(entity: XdProject) = entity.name ?: entity.shortName ?: ""

    override fun isMultiValue() = false

    override fun getOldValue(): XdProject? = getRemovedValues()?.firstOrNull()

    override fun getNewValue(): XdProject? = getAddedValues()?.firstOrNull()

    override fun getPresentation(): String =
            getName() + DELIMITER + (getOldValue()?.let { getEntityPresentation(it) } ?: "") +
                    CHANGE + (getNewValue()?.let { getEntityPresentation(it) } ?: "")
}
