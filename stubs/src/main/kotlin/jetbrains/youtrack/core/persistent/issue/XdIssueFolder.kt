// Stand-in for the host application's issue folder (jetbrains.youtrack.core.persistent.issue): a named tag or saved search of an owner, visible to the owner and to the members of the group it is shared with.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var owner by xdLink1(XdUser)
    var visibleFor by xdLink0_1(XdUserGroup)

    fun isVisible(user: XdUser? = currentUser.get()?.toXd<XdUser>()): Boolean {
        if (user == null) return false
        return owner == user || visibleFor?.let { user.groups.contains(it) } == true
    }

    companion object : XdNaturalEntityType<XdIssueFolder>("IssueFolder", LegacyStoreContainer)
}
