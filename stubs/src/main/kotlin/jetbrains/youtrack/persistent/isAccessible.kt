// Stand-in for the host application's access check (jetbrains.youtrack.persistent): for the given user, by default the thread's current user.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.security.currentXdUser
import jetbrains.youtrack.persistent.security.securityService
import kotlinx.dnq.XdEntity

fun XdEntity.isAccessible(operation: Operation, user: XdUser? = currentXdUser()): Boolean =
    securityService.isAccessible(this, operation, user)
