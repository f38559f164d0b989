// Stand-in for the host application's issue lookup (jetbrains.youtrack.api.service): finds a live issue by its readable id.
package jetbrains.youtrack.api.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asSequence

class IssueByIdProvider {
    fun getIssueById(id: String?): Entity? {
        if (id.isNullOrEmpty()) return null
        return XdIssue.all().asSequence().firstOrNull { !it.deleted && it.idReadable.equals(id, ignoreCase = true) }?.entity
    }
}

val issueByIdProvider = IssueByIdProvider()
