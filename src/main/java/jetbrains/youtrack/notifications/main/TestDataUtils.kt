/*
 * Builds a sample issue change and sample notification reasons from an issue's real event history
 * and a user's watch rules. createTestChange picks one event merge from the issue, wraps it in an
 * EventMergeAccumulator, and hands that same accumulator to both the adapter list and the
 * IssueChangeAdapter. The reason builders look up two of the user's watch rules: the rule whose
 * folder has the localized 'assigned to me' name, and the rule whose folder is the user's star.
 * Any rule that is not found adds no reason.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.merge.getReverseEventMerges
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.SavedSearchReason
import jetbrains.youtrack.notifications.analyzer.TagReason
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.data.change.IssueChangeAdapter
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

fun createTestChange(issue: XdIssue): IssueChangeAdapter {
    // If the issue has no merges, or no merge with a visible adaptable event, findTestEventMerge
    // throws IllegalArgumentException and no change is built.
    val mergeAccumulator = EventMergeAccumulator(findTestEventMerge(issue))
    return IssueChangeAdapter(mergeAccumulator, createTestAdapters(mergeAccumulator), IssueEntitySnapshotAdapter(issue))
}

private fun createTestAdapters(mergeAccumulator: EventMergeAccumulator): List<EventNotificationAdapter> {
    // Only non-silent adapters whose underlying event is visible are kept.
    var adapters: List<EventNotificationAdapter> = mergeAccumulator.nonSilentAdapters.filter { it.event.isVisible() }
    val icc = issueCreatedCategory
    val ctc = commentTextCategory
    // When issue creation is among the adapters, every other change except comment text is
    // dropped. For example, adapters for created, summary and comment become created and comment.
    // Without a creation adapter, the list is returned as filtered above.
    if (adapters.any { it.adaptedEventCategory == icc }) {
        adapters = adapters.filter { it.adaptedEventCategory == icc || it.adaptedEventCategory == ctc }
    }
    return adapters
}

private fun findTestEventMerge(issue: XdIssue): EventMerge {
    return issue
            .getReverseEventMerges()
            .toList()
            .let {
                // An issue with no merges at all is reported separately from one whose merges hold
                // nothing visible.
                if (it.isEmpty()) {
                    throw IllegalArgumentException("Corrupted issue ${issue.idReadable} has no events")
                } else it
            }
            .let {
                val mapper = eventNotificationMapper
                // Returns the first merge, in the order getReverseEventMerges gives, that has a
                // cumulative proxy event the mapper can adapt and that is visible. A null result
                // falls through to the throw below.
                it.find { merge -> merge.cumulativeProxyEvents.any { mapper.hasAdapter(it) && it.isVisible() } }
            }
            ?: throw IllegalArgumentException("Test issue ${issue.idReadable} has no visible changes")
}

/**
 * Either reason may be absent, so the result can be an empty CompositeReason.
 */
fun createTestReason(to: XdUser, issueId: String): CompositeReason {
    return CompositeReason()
            .apply {
                //test reason for 'assigned to me'
                findAssignedToMeRule(to)?.let { addSavedSearchReason(SavedSearchReason(it, issueId)) }
                //test reason for 'star saved search' - list of starred issues
                findStarRule(to)?.let { addTagReason(TagReason(it, issueId)) }
            }
}

/**
 * Adds only the star tag reason, keyed by the target issue's id.
 */
fun createTagTestReason(to: XdUser, targetIssue: NotificationIssueAdapter): CompositeReason {
    return CompositeReason().apply {
        findStarRule(to)?.let { addTagReason(TagReason(it, targetIssue.id)) }
    }
}

private fun findAssignedToMeRule(user: XdUser): XdWatchRule? {
    // The rule is matched by its folder name equal to the server-locale message, so a folder with
    // a different name gives null.
    val assignedToMe = localizer.localizedMsgInServerLocale("youtrack.savedsearch.assigned_to_me.name")
    return user.watchRules.asSequence().find { it.watchFolder.name == assignedToMe }
}

private fun findStarRule(user: XdUser): XdWatchRule? {
    // Returns the rule whose watch folder is the user's star, or null when the user has no such
    // rule.
    val star = starService.findStar(user)
    return user.watchRules.firstOrNull(XdWatchRule::watchFolder eq star)
}
