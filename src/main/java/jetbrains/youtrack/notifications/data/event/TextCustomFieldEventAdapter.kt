package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.event.category.getPresentation

/**
 * A text field's old and new text. The text is the changed property, or, when the event swaps
 * value entities, the presentation of the removed and added one. The values are named by the
 * field prototype.
 */
class TextCustomFieldEventAdapter(event: Event, private val prototype: XdAbstractCustomFieldPrototype) :
        PropertyEventAdapter(event, prototype.presentation) {

    override fun getOldValue(): String? = if (event.isPropertyChange) getPropertyValue(event.oldPropertyValue)
    else event.removedLinks.firstOrNull()?.let { getPresentation(event, prototype, it) }

    override fun getNewValue(): String? = if (event.isPropertyChange) getPropertyValue(event.newPropertyValue)
    else event.addedLinks.firstOrNull()?.let { getPresentation(event, prototype, it) }

    override fun getRemovedPresentation(): List<NamedValue<*>> = listOf(NamedValue(prototype.entity, getOldValue()))

    override fun getAddedPresentation(): List<NamedValue<*>> = listOf(NamedValue(prototype.entity, getNewValue()))
}
