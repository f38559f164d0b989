/*
 * Wraps one project custom field, its raw value and its color for notification rendering. The
 * value is rendered, and access and type are checked, through the field and its prototype on every
 * read. The deprecated getters return the same results as the matching properties.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.security.Operation

class FieldAdapter(
        private val field: XdProjectCustomField,
        val rawValue: Any?,
        private val color: FieldColor
) : NotificationFieldAdapter {

    @Deprecated("")
    val prototype get() = CustomFieldPrototypeAdapter(field.prototype.presentation)

    override val name get() = field.prototype.presentation

    /**
     * The text is rendered from rawValue on each read and is not cached. getValuePresentation
     * below produces the same text.
     */
    override val value get() = field.valueRenderer.render(rawValue)
    override val backgroundColor: String? get() = color.bg()
    override val foregroundColor: String? get() = color.fg()
    override val isMultiValue get() = field.isMulti
    val isReadAccessible get() = field.isAccessible(Operation.READ)

    /**
     * This is true only when the prototype's type is exactly textFieldType. Every other field type
     * counts as plain.
     */
    val isUsingMarkup get() = field.prototype.type == textFieldType
    override val type get() = field.prototype.type.typeName

    /**
     * This returns the same result as backgroundColor, whatever issue is passed in.
     */
    @Deprecated("")
    fun getBackgroundColor(issue: NotificationIssueAdapter) = color.bg()

    @Deprecated("")
    fun getForegroundColor(issue: NotificationIssueAdapter) = color.fg()

    @Deprecated("")
    fun getValuePresentation(issue: NotificationIssueAdapter): String = field.valueRenderer.render(rawValue)
}
