// Stand-in for the host application's user group entity (jetbrains.youtrack.core.persistent.user): a name and the names of the permissions its members hold, separated by commas or spaces.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    var permissions by xdStringProp()

    val grantedPermissions: Set<Permission>
        get() = permissions.orEmpty().split(',', ' ').filter { it.isNotBlank() }.map { Permission.valueOf(it.trim()) }.toSet()

    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)
}
