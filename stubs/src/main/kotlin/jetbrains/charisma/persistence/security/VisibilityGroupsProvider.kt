// Stand-in for the host application's visibility text (jetbrains.charisma.persistence.security): the permitted groups and users by name.
package jetbrains.charisma.persistence.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.toXd

object VisibilityGroupsProvider {
    fun getVisibilityPresentation(groups: Iterable<Entity>, users: Iterable<Entity>): String =
        (groups.map { it.toXd<XdUserGroup>().name } + users.map { it.toXd<XdUser>().visibleName }).joinToString(", ")
}
