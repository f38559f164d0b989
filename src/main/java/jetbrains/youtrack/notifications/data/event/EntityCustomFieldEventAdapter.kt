/*
 * Builds the notification text for a change to one custom field, using the field prototype's
 * presentation as the change's name. getPresentation prints either removed and added items for
 * multi-value fields or an old-to-new pair for single-value ones, with the values coming from the
 * inherited or overriding getters. The removed and added presentation lists pair each link entity
 * in the event with text made by the shared getPresentation helper for this prototype.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.event.category.getPresentation

abstract class EntityCustomFieldEventAdapter(event: Event, val prototype: XdAbstractCustomFieldPrototype) : AbstractEventNotificationAdapter<String>(event) {

    override fun getName(): String {
        return prototype.presentation
    }

    override fun getPresentation(): String {
        val builder = StringBuilder()
        builder.append(getName())
                .append(DELIMITER)
        if (isMultiValue()) {
            // A null list counts as empty; removals always come before additions, so removed [A]
            // with added [B, C] gives "Field: -A +B +C".
            val removed = getRemovedValues()?.map { MINUS + it } ?: emptyList()
            val added = getAddedValues()?.map { PLUS + it } ?: emptyList()
            builder.append((removed + added).joinToString(" "))
        } else {
            // Single-value form, such as "Priority: Normal→Critical"; StringBuilder writes a null
            // old or new value as the text "null".
            builder.append(getOldValue())
                    .append(CHANGE)
                    .append(getNewValue())
        }
        return builder.toString()
    }

    /**
     * Each link is paired with its field-specific text.
     */
    override fun getRemovedPresentation(): List<NamedValue<*>> {
        return event.removedLinks.map { NamedValue(it, getFieldValuePresentation(it)) }
    }

    override fun getAddedPresentation(): List<NamedValue<*>> {
        return event.addedLinks.map { NamedValue(it, getFieldValuePresentation(it)) }
    }

    /**
     * Both presentation lists go through this one helper, so removed and added items for the same
     * prototype are worded the same way.
     */
    protected fun getFieldValuePresentation(value: Entity?): String {
        return getPresentation(event, prototype, value)
    }

    companion object {
        private val PLUS = "+"
        private val MINUS = "-"
        private val DELIMITER = ": "
        private val CHANGE = "\u2192"
    }
}
