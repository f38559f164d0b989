// Stand-in for the host application's issue comment entity (jetbrains.youtrack.persistent): a comment held in an issue's comments link, with its own attachments.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdLink0_N

class XdIssueComment(entity: Entity) : XdComment(entity) {
    val attachments by xdLink0_N(XdIssueAttachment)

    /**
     * The issue whose comments link holds this comment.
     */
    override val container: XdIssue
        get() = XdIssue.all().asSequence().first { it.comments.contains(this) }

    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", LegacyStoreContainer)
}
