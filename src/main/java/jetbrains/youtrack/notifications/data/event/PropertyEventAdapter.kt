/*
 * Presents a single-valued property change. The name is the explicit name when one is given, else
 * the event's member name. The old and new values are the event's property values passed through
 * an overridable renderer.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import org.apache.commons.lang.StringUtils

open class PropertyEventAdapter(event: Event, private val explicitName: String? = null) :
        AbstractEventNotificationAdapter<String>(event) {

    companion object {
        private const val DELIMITER = ": "
        private const val CHANGE = "\u2192"
    }

    override fun getName(): String = StringUtils.capitalize(explicitName ?: event.memberName)

    override fun getPresentation(): String {
        // Null values render as empty text. For example, name Summary with old value a and new
        // value b gives Summary: a→b, and a null old value gives Summary: →b.
        return "${getName()}$DELIMITER${getOldValue() ?: ""}$CHANGE${getNewValue() ?: ""}"
    }

    override fun isMultiValue() = false

    override fun getOldValue() = getPropertyValue(event.oldPropertyValue)

    override fun getNewValue() = getPropertyValue(event.newPropertyValue)

    override fun getRemovedValues(): Iterable<String>? = null

    override fun getAddedValues(): Iterable<String>? = null

    override fun getRemovedPresentation(): List<NamedValue<*>> = listOf(NamedValue(event, getOldValue()))

    override fun getAddedPresentation(): List<NamedValue<*>> = listOf(NamedValue(event, getNewValue()))

    /**
     * Override point for rendering values; by default null stays null and anything else uses
     * toString.
     */
    protected open fun getPropertyValue(value: Any?): String? = value?.toString()

}
