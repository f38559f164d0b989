// Stand-in for the host application's star tags (jetbrains.charisma.persistent.issueFolders): a user's star is their tag named as starName.
package jetbrains.charisma.persistent.issueFolders

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class StarService {
    val starName: String = "Star"

    fun findStar(user: XdUser): XdIssueTag? =
        XdIssueTag.query((XdIssueTag::owner eq user) and (XdIssueTag::name eq starName)).firstOrNull()
}

val starService = StarService()
