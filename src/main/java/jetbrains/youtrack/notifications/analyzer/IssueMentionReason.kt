/*
 * Names a mention reason by the kind of entity that holds the mention: an issue description or a
 * comment gets a localized label, and any other entity gets a fixed English text with its class
 * name.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.XdEntity

class IssueMentionReason(entity: XdEntity, override val issueId: String) : MentionReason(entity) {
    override val name = when (entity) {
            is XdIssue -> localizer.localizedMsg("MentionReason.@Mention_in_an_issue_description")
            is XdIssueComment -> localizer.localizedMsg("MentionReason.@Mention_in_a_comment")
            else -> "Mention in an unknown entity ${entity.javaClass.name}"
        }
}
