/*
 * Collects per-user notification reasons while an issue change is analyzed and exposes them as
 * tasks. The add methods route saved-search, tag and mention reasons into one CompositeReason per
 * user.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.persistent.XdWatchRule

import kotlinx.dnq.toXd

class NotificationAnalysisMutable : NotificationAnalysisResult {

    /**
     * Keyed by user; each user holds one CompositeReason that keeps gaining reasons as more rules
     * or mentions match.
     */
    val reasons = mutableMapOf<XdUser, CompositeReason>()

    /**
     * Rebuilt on every read, one task per map entry; each task reads its entry, so it reflects the
     * map at that moment.
     */
    override val tasks: List<NotificationTask>
        get() = reasons.map {
            object : NotificationTask {
                override val user: XdUser get() = it.key
                override val reason: CompositeReason get() = it.value
            }
        }

    override var issueAfterChange: IssueEntitySnapshotAdapter? = null
    override var issueBeforeChange: IssueEntitySnapshotAdapter? = null

    fun isNotEmpty() = reasons.isNotEmpty()

    fun addSavedSearchReason(rule: XdWatchRule, issueId: String) {
        getOrCreateUserCompositeReason(rule.owner).addSavedSearchReason(SavedSearchReason(rule, issueId))
    }

    fun addTagReason(rule: XdWatchRule, issueId: String) {
        getOrCreateUserCompositeReason(rule.owner).addTagReason(TagReason(rule, issueId))
    }

    fun addMentionReason(mentioned: XdUser, entity: Entity, issueId: String) {
        getOrCreateUserCompositeReason(mentioned).addMentionReason(IssueMentionReason(entity.toXd(), issueId))
    }

    /**
     * Creates the CompositeReason on a user's first reason; later calls for the same user reuse
     * it.
     */
    private fun getOrCreateUserCompositeReason(user: XdUser) = reasons.getOrPut(user) { CompositeReason() }
}
