// Stand-in for the host application's issue links (jetbrains.youtrack.persistent): the tags, comments and attachments links of an issue, and its tags without the star.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink0_N

val XdIssue.tags by xdLink0_N<XdIssue, XdIssueTag>(XdIssueTag)

val XdIssue.comments by xdLink0_N<XdIssue, XdIssueComment>(XdIssueComment)

val XdIssue.attachments by xdLink0_N<XdIssue, XdIssueAttachment>(XdIssueAttachment)

fun XdQuery<XdIssueTag>.filterExplicit(): XdQuery<XdIssueTag> =
    asSequence().filter { !it.isStar }.map { it.entity }.toList().asQuery(XdIssueTag)
