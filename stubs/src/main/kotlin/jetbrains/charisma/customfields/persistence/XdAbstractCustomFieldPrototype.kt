// Stand-in for the host application's custom field prototype (jetbrains.charisma.customfields.persistence): name and type of a field; an issue holds the field's value under the prototype's id, as links for user fields and as a property otherwise.
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var typeName by xdRequiredStringProp()
    var multiValue by xdBooleanProp()

    val type: CustomFieldType get() = CustomFieldType(typeName, multiValue)

    val presentation: String get() = name

    /**
     * The issue's value: a user or a list of users for user fields, the stored property otherwise; null when unset.
     */
    fun getValue(issue: XdIssue): Any? = if (type.holdsUsers) {
        val users = issue.entity.getLinks(xdId).map { it.toXd<XdUser>() }
        if (type.isMultiValue) users else users.firstOrNull()
    } else {
        issue.entity.getProperty(xdId)
    }

    /**
     * Sets the issue's value: a user or a collection of users for user fields, a comparable value otherwise; null clears it.
     */
    fun setValue(issue: XdIssue, value: Any?) {
        if (type.holdsUsers) {
            issue.entity.deleteLinks(xdId)
            val users = if (value is Iterable<*>) value else listOfNotNull(value)
            users.forEach { issue.entity.addLink(xdId, (it as XdUser).entity) }
        } else if (value == null) {
            issue.entity.deleteProperty(xdId)
        } else {
            issue.entity.setProperty(xdId, value as Comparable<*>)
        }
    }

    companion object : XdNaturalEntityType<XdAbstractCustomFieldPrototype>("AbstractCustomFieldPrototype", LegacyStoreContainer) {
        fun findPrototypeById(id: String): XdAbstractCustomFieldPrototype? = all().asSequence().firstOrNull { it.xdId == id }
    }
}
