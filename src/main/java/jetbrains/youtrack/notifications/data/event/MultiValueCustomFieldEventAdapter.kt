package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

/**
 * A multi-value field lists the values removed and added by the event; it has no single old or
 * new value.
 */
class MultiValueCustomFieldEventAdapter(event: Event,
                                        prototype: XdAbstractCustomFieldPrototype
) : EntityCustomFieldEventAdapter(event, prototype) {

    override fun isMultiValue() = true

    override fun getOldValue(): String? = null

    override fun getNewValue(): String? = null

    override fun getRemovedValues(): Iterable<String> = event.removedLinks.map { getFieldValuePresentation(it) }

    override fun getAddedValues(): Iterable<String> = event.addedLinks.map { getFieldValuePresentation(it) }
}
