// Stand-in for the host application's issue security service (jetbrains.youtrack.persistent.security): access to an issue state follows its owner and permitted users and groups.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.SecurityCompatible
import kotlinx.dnq.query.asSequence

class IssueSecurityService {
    fun isAccessibleNonDraft(issue: SecurityCompatible, operation: Operation, user: XdUser, project: XdProject): Boolean =
        permits(issue.permittedOwner, issue.permittedUser.asSequence(), issue.permittedGroup.asSequence(), user)
}

val issueSecurityService = IssueSecurityService()
