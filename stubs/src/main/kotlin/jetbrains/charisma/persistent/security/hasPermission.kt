// Stand-in for the host application's permission check (jetbrains.charisma.persistent.security): whether the user entity holds the permission through its groups.
package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.toXd

fun Entity.hasPermission(permission: Permission): Boolean = toXd<XdUser>().hasPermissionInProject(permission, null)
