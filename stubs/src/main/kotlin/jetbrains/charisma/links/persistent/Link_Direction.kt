// Stand-in for the host application's directed link (jetbrains.charisma.links.persistent): one direction of a link type; its role names the issue link that holds the linked issues.
package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd

class Link_Direction(private val prototype: Entity, private val isOutward: Boolean) {
    fun linkPrototype(): Entity = prototype

    fun outward(): Boolean = isOutward

    val role: String get() = prototype.toXd<XdIssueLinkPrototype>().getRoleName(isOutward)

    val capitalizedRole: String get() = role.replaceFirstChar { it.uppercaseChar() }

    /**
     * The name of the issue link holding the issues linked in this direction.
     */
    val linkName: String get() = role

    override fun equals(other: Any?) = other is Link_Direction && other.prototype == prototype && other.isOutward == isOutward
    override fun hashCode() = prototype.hashCode() * 2 + if (isOutward) 1 else 0
}
