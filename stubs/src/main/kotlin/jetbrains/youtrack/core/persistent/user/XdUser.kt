// Stand-in for the host application's user entity (jetbrains.youtrack.core.persistent.user): login, names, addresses, ban flag and groups; permissions come from the groups.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
    var jabber by xdStringProp()
    var banned by xdBooleanProp()
    val groups by xdLink0_N(XdUserGroup)

    val visibleName: String get() = fullName?.takeIf { it.isNotBlank() } ?: login

    /**
     * Permissions are granted through groups and hold in every project.
     */
    fun hasPermissionInProject(permission: Permission, project: XdProject?): Boolean =
        groups.asSequence().any { permission in it.grantedPermissions }

    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)
}
