// Stand-in for the host application's project custom field (jetbrains.charisma.customfields.persistence): a prototype attached to a project; values render as text, fields carry no visibility restriction and values no colour.
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class FieldValueRenderer {
    fun render(value: Any?): String = when (value) {
        null -> ""
        is XdUser -> value.visibleName
        is Iterable<*> -> value.joinToString(", ") { render(it) }
        else -> value.toString()
    }
}

class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    var project by xdLink1(XdProject)
    var prototype by xdLink1(XdCustomFieldPrototype)

    val isMulti: Boolean get() = prototype.type.isMultiValue

    val valueRenderer: FieldValueRenderer get() = FieldValueRenderer()

    fun isAccessible(operation: Operation): Boolean = true

    fun getColor(issue: XdIssue): FieldColor = FieldColor(null, null)

    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)
}
