// Stand-in for the host application's security service (jetbrains.youtrack.persistent.security): read access follows the owner and the permitted users and groups; no restriction when both are empty.
package jetbrains.youtrack.persistent.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdComment
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

internal fun currentXdUser(): XdUser? = currentUser.get()?.toXd<XdUser>()

/**
 * True when nothing is restricted, or the user is the owner, a permitted user or a member of a permitted group.
 */
internal fun permits(owner: XdUser?, users: Sequence<XdUser>, groups: Sequence<XdUserGroup>, user: XdUser?): Boolean {
    val permittedUsers = users.toList()
    val permittedGroups = groups.toList()
    if (permittedUsers.isEmpty() && permittedGroups.isEmpty()) return true
    if (user == null) return false
    return user == owner || user in permittedUsers || permittedGroups.any { user.groups.contains(it) }
}

class SecurityService {
    fun getCreatePermission(entity: XdEntity): Permission? = if (entity is XdIssueComment) Permission.CREATE_COMMENT else null

    fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser?): Boolean = when (entity) {
        is XdIssueFolder -> entity.isVisible(user)
        is XdVisibilityEntity -> permits(
            when (entity) {
                is XdIssue -> entity.reporter
                is XdComment -> entity.author
                else -> null
            },
            entity.permittedUser.asSequence(),
            entity.permittedGroup.asSequence(),
            user
        )
        else -> true
    }
}

val securityService = SecurityService()
