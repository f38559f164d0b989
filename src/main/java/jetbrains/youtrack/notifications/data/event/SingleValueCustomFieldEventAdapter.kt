/*
 * Reports a single-valued custom field change. The old value is the first removed link and the new
 * value is the first added link, each shown through getFieldValuePresentation. Any further links
 * are ignored.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

class SingleValueCustomFieldEventAdapter(event: Event,
                                         prototype: XdAbstractCustomFieldPrototype
) : EntityCustomFieldEventAdapter(event, prototype) {

    private val isMultiValue = false

    override fun isMultiValue() = isMultiValue

    override fun getOldValue() = getFieldValuePresentation(event.removedLinks.firstOrNull())

    override fun getNewValue() = getFieldValuePresentation(event.addedLinks.firstOrNull())

    override fun getAddedValues(): Iterable<String>? = null

    override fun getRemovedValues(): Iterable<String>? = null
}
