// Stand-in for the host application's visibility contract (jetbrains.youtrack.core.security): an owner plus the permitted users and groups.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery

interface SecurityCompatible {
    val permittedOwner: XdUser?
    val permittedGroup: XdQuery<XdUserGroup>
    val permittedUser: XdQuery<XdUser>
}
