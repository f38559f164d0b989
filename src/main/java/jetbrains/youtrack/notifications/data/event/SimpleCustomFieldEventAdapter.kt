package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NamedValue

/**
 * A field whose value is kept as a property (number, date, period, string): the old and new
 * property value, named by the field prototype.
 */
class SimpleCustomFieldEventAdapter(event: Event, private val prototype: XdAbstractCustomFieldPrototype) :
        PropertyEventAdapter(event, prototype.presentation) {

    override fun getRemovedPresentation(): List<NamedValue<*>> = listOf(NamedValue(prototype.entity, getOldValue()))

    override fun getAddedPresentation(): List<NamedValue<*>> = listOf(NamedValue(prototype.entity, getNewValue()))
}
