package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

/**
 * A linked issue in a change: the shown name, the readable id and the summary at writing time.
 */
class PartialIssueJSON(val name: String?, issue: Entity) {
    val entityId: String = issue.toIdString()
    val id: String
    val summary: String?

    init {
        val xdIssue = issue.toXd<XdIssue>()
        id = xdIssue.idReadable
        summary = xdIssue.summary
    }
}
