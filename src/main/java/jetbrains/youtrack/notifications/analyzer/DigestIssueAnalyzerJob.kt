/*
 * Turns one merged batch of events on an issue into per-recipient digest notification persist
 * jobs. analyze first runs analyzeIssueChange, which reverts the issue to its state after the last
 * event and before the first event, each in its own transaction that is rolled back by revert(),
 * and collects recipient tasks and both snapshots into one NotificationAnalysisMutable. envelop
 * then runs in a single transaction and hands each task to toPersistJobs, which checks read
 * access, picks a snapshot, a reason and a notification case, and composes a one-word header. The
 * duplicate-cluster fields are written during analysis and read during enveloping, so the analysis
 * must finish before envelop runs.
 */
package jetbrains.youtrack.notifications.analyzer

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.category.issue.issueVisibilityCategory
import jetbrains.youtrack.event.category.issue.projectCategory
import jetbrains.youtrack.event.category.issue.starCategory
import jetbrains.youtrack.event.category.issue.tagsCategory
import jetbrains.youtrack.event.category.issue.votersCategory
import jetbrains.youtrack.event.rollback.revertToStateAfter
import jetbrains.youtrack.event.rollback.revertToStateAfterTime
import jetbrains.youtrack.event.rollback.revertToStateBefore
import jetbrains.youtrack.event.rollback.revertToStateBeforeTime
import jetbrains.youtrack.notifications.cluster.DigestClusterNotificationCase
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.data.change.IssueChangeAdapterFactory
import jetbrains.youtrack.notifications.data.change.NotificationChangeAdapter
import jetbrains.youtrack.notifications.main.DigestIssueNotificationCase
import jetbrains.youtrack.notifications.main.changeNotificationProperty
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.main.initNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.persist.NotificationPersistJob
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.notifications.persistence.XdEventMergeDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.security.issueSecurityService
import jetbrains.youtrack.service.issueDuplicateService
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import mu.KLogging

/**
 * Analyzer for one EventMerge whose container is an issue; construction already reads the merge
 * and the issue's deleted flag, so the flags below describe the merge as it was when the job was
 * built.
 */
class DigestIssueAnalyzerJob(merge: EventMerge) : AbstractAnalyzerJob(merge) {
    private val issue = merge.container.toXd<XdIssue>()
    /**
     * Builds a log tag such as "[DG_AJ:PRJ-7:<merge id>:<sender xdId>]". It is lazy because it
     * reads sender, which is declared below and would not yet be initialized if this were
     * evaluated eagerly during construction.
     */
    override val logInfo: String by lazy {
        transactional {
            buildString {
                append("[")
                append(DIGEST_JOB_TYPE_PREFIX).append(ID_BLOCK_DELIMITER)
                // A removed issue is logged by its xdId followed by a "deleted" block instead of
                // by its readable id.
                if (issue.isRemoved) {
                    append(issue.xdId).append(ID_BLOCK_DELIMITER)
                    append("deleted").append(ID_BLOCK_DELIMITER)
                } else {
                    append(issue.idReadable).append(ID_BLOCK_DELIMITER)
                }
                append(merge.id).append(ID_BLOCK_DELIMITER)
                append(sender.xdId)
                append("]")
            }
        }
    }
    /**
     * The merge author; used as the notification sender and passed to shouldNotify with each
     * recipient.
     */
    private val sender = merge.author.toXd<XdUser>()
    /**
     * Wraps the merge events; the mask, the non-silent adapters and findNonSilentEvent used below
     * all come from it.
     */
    private val mergeAccumulator = EventMergeAccumulator(merge)
    private val hasProjectSecurityChange = mergeAccumulator.hasEvent(projectCategory)
    private val hasVisibilitySecurityChange = mergeAccumulator.hasEvent(issueVisibilityCategory)
    private val hasIssueCreatedChange = mergeAccumulator.hasEvent(issueCreatedCategory)
    /**
     * Read from the issue's current deleted flag in its own transaction, not from the merge
     * events. It drives skipping the after-state pass, the access check and the "Deleted" header.
     */
    private val hasIssueDeletionChange = transactional { issue.deleted }
    /**
     * Snapshot of the duplicate-cluster root after the change. It is set either when the issue
     * itself is a root or by the member pass, and toPersistJobs uses it only if the recipient has
     * cluster notifications enabled.
     */
    private var clusterRootAfterChange: NotificationIssueAdapter? = null
    /**
     * These two flags are set only by the after-state pass and only when the issue is in a
     * duplicate cluster, and at most one of them is true. If the issue was deleted, that pass is
     * skipped, so both stay false.
     */
    private var isDuplicateClusterRoot = false
    private var isDuplicateClusterMember = false

    override val mergeDurability: XdEventMergeDurability
        get() = XdNotificationDurability.get()

    /**
     * The analysis spans several separate transactions, while all persist jobs are built inside
     * one transaction afterwards.
     */
    override fun analyze(): List<NotificationPersistJob> {
        val analysis = analyzeIssueChange()
        return transactional {
            envelop(analysis)
        }
    }

    private fun analyzeIssueChange(): NotificationAnalysisResult? {
        // An issue that is already physically removed cannot be reverted, so the result is null
        // and envelop returns an empty list.
        if (transactional { issue.isRemoved }) {
            logger.info { "$logInfo didn't start since issue was deleted and cleaned up before analysis" }
            return null
        }

        // computes the lazy log info while the issue is still readable
        logInfo

        // An issue that was both created and deleted within this merge never had an observable
        // state for recipients, so nothing is sent.
        if (hasIssueCreatedChange && hasIssueDeletionChange) {
            logger.info { "$logInfo didn't start since issue was created and deleted before analysis" }
            return null
        }

        // One mutable result is shared by every pass below. Tasks found in the after, before,
        // cluster and mention passes all accumulate here.
        val analysis = NotificationAnalysisMutable()
        val duplicateService = issueDuplicateService

        // A deleted issue has no after-state, so issueAfterChange stays null and toPersistJobs
        // must fall back to the before snapshot.
        if (!hasIssueDeletionChange) {
            val analyzed = transactional {
                try {
                    // If the last event's entity still exists, the issue is reverted to the state
                    // just after that event; otherwise it is reverted by the merge's last
                    // timestamp. The !! requires every event to carry an entity.
                    val lastEntity = merge.events.last().entity!!
                    val issueAfterChange = if (!EntityOperations.isRemoved(lastEntity))
                        issue.revertToStateAfter(lastEntity)
                    else
                        issue.revertToStateAfterTime(merge.lastTimestamp)
                    // A null after-state means the issue did not yet exist at that point. The
                    // whole analysis is then abandoned through the check after this transaction.
                    issueAfterChange?.let { issueAfter ->
                        logger.debug { "$logInfo started analysis of issue in state after change" }
                        analysis.issueAfterChange = IssueEntitySnapshotAdapter(issueAfter)
                        notificationIssueAnalyzer.analyze(issueAfter, mergeAccumulator.mask, analysis)
                        analyzeUpdatedTags(issueAfter, analysis)

                        // Root and member are decided on the reverted after-state, not on the
                        // current issue.
                        if (duplicateService.isInDuplicateCluster(issueAfter)) {
                            isDuplicateClusterRoot = duplicateService.isDuplicateRoot(issueAfter)
                            isDuplicateClusterMember = !isDuplicateClusterRoot
                        }

                        // For a root, its own after snapshot doubles as the cluster root, and the
                        // members are analyzed in the same reverted transaction.
                        if (isDuplicateClusterRoot) {
                            logger.debug { "$logInfo started cluster members analysis" }
                            clusterRootAfterChange = analysis.issueAfterChange
                            notificationIssueAnalyzer.analyzeClusterMembers(issueAfter, mergeAccumulator.mask, analysis)
                        }
                        analysis
                    } ?: run {
                        logger.error { "$logInfo skipped analysis of issue in state after change: issue in state before creation" }
                        null
                    }
                } finally {
                    // Running revert() in finally discards the reverted state even when analysis
                    // throws, so the reverted values are never kept.
                    revert()
                }
            }
            // A failed after pass stops everything: the before, cluster-root and mention passes do
            // not run.
            if (analyzed == null) return null
        }

        // An issue created within this merge has no earlier state, so issueBeforeChange stays
        // null.
        if (!hasIssueCreatedChange) {
            transactional {
                try {
                    // This mirrors the after pass, using the first event and firstTimestamp to
                    // reach the state just before the merge.
                    val firstEntity = merge.events.first().entity!!
                    val issueBeforeChange = if (!EntityOperations.isRemoved(firstEntity))
                        issue.revertToStateBefore(firstEntity)
                    else
                        issue.revertToStateBeforeTime(merge.firstTimestamp)
                    // Unlike the after pass, a missing before-state is only logged, and the
                    // analysis continues with whatever it has collected so far.
                    issueBeforeChange?.let { issueBefore ->
                        logger.debug { "$logInfo started analysis of issue in state before change" }
                        analysis.issueBeforeChange = IssueEntitySnapshotAdapter(issueBefore)
                        notificationIssueAnalyzer.analyze(issueBefore, mergeAccumulator.mask, analysis)
                    } ?: run {
                        logger.error { "$logInfo skipped analysis of issue in state before change: issue in state before creation" }
                    }
                } finally {
                    revert()
                }
            }
        }

        // Only the after pass sets this flag, so a deleted issue never reaches the cluster-root
        // pass.
        if (isDuplicateClusterMember) {
            transactional {
                try {
                    // The root is looked up on the current issue. Both the root and the member are
                    // then reverted by lastTimestamp rather than by event entity.
                    val rootIssue = duplicateService.getRootDuplicate(issue)
                    logger.debug { "$logInfo started analysis of cluster root ${rootIssue.idReadable}" }

                    val rootIssueAfterChange = rootIssue.revertToStateAfterTime(merge.lastTimestamp)

                    rootIssueAfterChange?.let {
                        val memberIssueAfterChange = issue.revertToStateAfterTime(merge.lastTimestamp)
                        clusterRootAfterChange = IssueEntitySnapshotAdapter(it)
                        // The root's after-state and the member's after-state are analyzed
                        // together, and the resulting tasks land in the same analysis.
                        notificationIssueAnalyzer.analyzeClusterRoot(
                            it,
                            memberIssueAfterChange,
                            mergeAccumulator.mask,
                            analysis
                        )
                    } ?: run {
                        logger.error { "$logInfo skipped analysis of cluster root ${rootIssue.idReadable}: root in state before creation" }
                    }
                } finally {
                    revert()
                }
            }
        }

        // Mentions are taken from the non-silent event adapters only, and they are analyzed even
        // when the before pass found no prior state.
        transactional {
            logger.debug { "$logInfo started user mentions analysis" }
            IssueMentionUserAnalyzer(issue.idReadable, analysis).analyze(mergeAccumulator.nonSilentAdapters)
        }

        return analysis
    }

    /**
     * Only the first non-silent tag event and the first non-silent star event are inspected; each
     * is evaluated against the after-state.
     */
    private fun analyzeUpdatedTags(issueAfter: XdIssue, analysis: NotificationAnalysisMutable) {
        val event = mergeAccumulator.findNonSilentEvent(tagsCategory)
        if (event != null) {
            analyzeTagEvent(event, issueAfter, analysis)
        }
        val starEvent = mergeAccumulator.findNonSilentEvent(starCategory)
        if (starEvent != null) {
            analyzeTagEvent(starEvent, issueAfter, analysis)
        }
    }

    /**
     * Each added tag is checked against NOTIFY_ON_TAG rules and each removed tag against
     * NOTIFY_ON_UNTAG rules. Both are evaluated on the issue after the change.
     */
    private fun analyzeTagEvent(
        tagsEvent: Event,
        issueAfter: XdIssue,
        analysis: NotificationAnalysisMutable
    ) {
        val analyzer = notificationIssueAnalyzer;
        tagsEvent.addedLinks.map { it.toXd<XdIssueTag>() }.forEach { tag ->
            analyzer.analyzeTagChange(
                tag,
                RuleType.NOTIFY_ON_TAG.mask,
                issueAfter,
                analysis
            )
        }
        tagsEvent.removedLinks.map { it.toXd<XdIssueTag>() }.forEach { tag ->
            analyzer.analyzeTagChange(
                tag,
                RuleType.NOTIFY_ON_UNTAG.mask,
                issueAfter,
                analysis
            )
        }
    }

    /**
     * Both notification cases are fetched from the ServiceLocator on every access rather than
     * cached.
     */
    private val digestClusterNotificationCase
        get() = ServiceLocator.getBean("digestClusterNotificationCase") as DigestClusterNotificationCase

    private val digestIssueNotificationCase
        get() = ServiceLocator.getBean("digestIssueNotificationCase") as DigestIssueNotificationCase

    /**
     * Returns null to skip this recipient entirely; otherwise it returns the jobs created by
     * notificationPersistService.
     */
    private fun toPersistJobs(
        task: NotificationTask,
        issueBeforeChange: IssueEntitySnapshotAdapter?,
        issueAfterChange: IssueEntitySnapshotAdapter?
    ): List<NotificationPersistJob>? {
        val recipient = task.recipient
        val reason = task.reason

        // Access is checked only when the project, the visibility or the deletion state changed;
        // otherwise hasLostAccess is false. For example, if the recipient could read the issue
        // before but not after, hasLostAccess is true, so the before snapshot is shown and the
        // notification is marked as the last one. If the recipient can read neither state, the
        // task is skipped.
        val hasLostAccess = if (hasProjectSecurityChange || hasVisibilitySecurityChange || hasIssueDeletionChange) {
            val accessAfter = issueAfterChange != null &&
                    issueSecurityService.isAccessibleNonDraft(
                        issueAfterChange,
                        Operation.READ,
                        recipient,
                        issueAfterChange.project
                    )
            val accessBefore = issueBeforeChange != null &&
                    issueSecurityService.isAccessibleNonDraft(
                        issueBeforeChange,
                        Operation.READ,
                        recipient,
                        issueBeforeChange.project
                    )
            if (!accessAfter && !accessBefore) {
                logger.warn { "$logInfo: skip incorrect notification task due to access failure, recipient ${recipient.login} has no access to the issue [${issueBeforeChange?.id}->${issueAfterChange?.id}]" }
                return null
            }
            !accessAfter
        } else false

        // A recipient who lost access sees the before snapshot and any other recipient sees the
        // after snapshot. A missing snapshot for the chosen side skips the recipient.
        val issue = if (hasLostAccess) {
            issueBeforeChange ?: run {
                logger.warn { "$logInfo: skip incorrect notification task due to access failure, recipient ${recipient.login} has no access to just created issue [null->${issueAfterChange?.id}]" }
                return null
            }
        } else {
            issueAfterChange ?: run {
                logger.warn { "$logInfo: skip incorrect notification task due to access failure, recipient ${recipient.login} has no access to just deleted issue [${issueBeforeChange?.id}->null]" }
                return null
            }
        }

        // The cluster root is used only if the recipient's notification profile enables
        // duplicate-cluster notifications.
        val digestClusterRoot = clusterRootAfterChange?.let {
            if (userProfileService.getNotificationsProfile(recipient).isDuplicateClusterNotificationsEnabled)
                it else null
        }
        // A cluster reason turns this into a cluster notification; without one, the issue
        // notification case below is used.
        val digestClusterReason =
            if (digestClusterRoot != null) findClusterReason(reason, digestClusterRoot) else null

        // The issue passed here is the chosen snapshot, not the field. If no change adapter is
        // produced for this recipient and reason, no job is created.
        val change = IssueChangeAdapterFactory(issue)
            .createChangeAdapter(
                mergeAccumulator,
                recipient,
                reason,
                hasLostAccess
            ) ?: return null

        // the header is composed on behalf of the recipient
        val manager = principalManager
        // wasAssignedIn compares against xdLoggedInUser, so the header depends on the principal
        // set here. The finally block unsets the principal even if composing the header throws.
        val headerValue = try {
            manager.setTemporaryServerPrincipal(recipient.entity)
            composeHeaderValue(change, issueBeforeChange, issueAfterChange)
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }

        // Cluster path: the reason is replaced by the cluster reason, onlyViaDuplicate is true,
        // and the "init" flag is based on whether the cluster root's notifiedUsers already
        // contains the recipient. In both paths the local issue snapshot shadows the field, so
        // this.issue is the job target.
        return if (digestClusterReason != null && digestClusterRoot != null) {
            val clusterRoot = digestClusterRoot.adaptedEntity.toXd<XdIssue>()
            notificationPersistService.createNotificationPersistJobs(
                digestClusterNotificationCase,
                sender,
                recipient,
                this.issue,
                merge
            ) {
                set(headerNotificationProperty, headerValue)
                set(issueNotificationProperty, issue)
                set(senderNotificationProperty, sender.entity)
                set(recipientNotificationProperty, recipient.entity)
                set(reasonNotificationProperty, digestClusterReason)
                set(changeNotificationProperty, change)
                set(lastNotificationNotificationProperty, hasLostAccess)
                set(clusterRootNotificationProperty, digestClusterRoot)
                set(onlyViaDuplicateNotificationProperty, true)
                set(initNotificationNotificationProperty, !clusterRoot.notifiedUsers.contains(recipient))
            }
        } else {
            // Issue path: the original reason is kept, and the "init" flag checks the analyzed
            // issue's own notifiedUsers.
            notificationPersistService.createNotificationPersistJobs(
                digestIssueNotificationCase,
                sender,
                recipient,
                this.issue,
                merge
            ) {
                set(headerNotificationProperty, headerValue)
                set(issueNotificationProperty, issue)
                set(senderNotificationProperty, sender.entity)
                set(recipientNotificationProperty, recipient.entity)
                set(reasonNotificationProperty, reason)
                set(changeNotificationProperty, change)
                set(lastNotificationNotificationProperty, hasLostAccess)
                set(onlyViaDuplicateNotificationProperty, false)
                set(initNotificationNotificationProperty, !this@DigestIssueAnalyzerJob.issue.notifiedUsers.contains(recipient))
            }
        }
    }

    /**
     * The first matching rule wins, in this order. For example, a change that both comments on the
     * issue and resolves it gives "Commented", unless it also assigned the issue to the logged-in
     * user, which gives "Assigned".
     */
    private fun composeHeaderValue(
        change: NotificationChangeAdapter,
        before: IssueEntitySnapshotAdapter?,
        after: IssueEntitySnapshotAdapter?
    ): String {
        val events = change.events.toList()
        return when {
            // Deletion takes precedence over everything else and comes from the job-wide flag
            // rather than from the recipient's events.
            hasIssueDeletionChange -> "Deleted"
            events.has(issueCreatedCategory) -> "Created"
            before.wasAssignedIn(after) -> "Assigned"
            events.has(commentTextCategory) -> "Commented"
            before.wasResolvedIn(after) -> "Resolved"
            events.wasTagged() -> "Tagged"
            events.wasUntagged() -> "Untagged"
            events.has(votersCategory) -> "Voted"
            else -> "Updated"
        }
    }

    /**
     * True only when both snapshots exist and the assignee changed from someone else to the
     * logged-in user.
     */
    private fun IssueEntitySnapshotAdapter?.wasAssignedIn(after: IssueEntitySnapshotAdapter?): Boolean {
        val loggedInUser = xdLoggedInUser
        return this != null && this.getAssignee() != loggedInUser &&
                after != null && after.getAssignee() == loggedInUser
    }

    /**
     * Only the first tag or star adapter is inspected, so when both kinds are present the second
     * does not count.
     */
    private fun List<EventNotificationAdapter>.wasTagged() =
        this.firstOrNull { it.adaptedEventCategory == tagsCategory || it.adaptedEventCategory == starCategory }?.event?.addedLinks?.isNotEmpty() == true

    private fun List<EventNotificationAdapter>.wasUntagged() =
        this.firstOrNull { it.adaptedEventCategory == tagsCategory || it.adaptedEventCategory == starCategory }?.event?.removedLinks?.isNotEmpty() == true

    /**
     * The assignee is read by its non-localized field name, which keeps the comparison independent
     * of locale.
     */
    private fun IssueEntitySnapshotAdapter.getAssignee() =
        this.getFieldValue(issueAssignee.nonLocalizedFieldName)

    /**
     * This requires an unresolved before-state and a resolved after-state. A newly created issue,
     * which has a null before-state, never counts as resolved.
     */
    private fun IssueEntitySnapshotAdapter?.wasResolvedIn(after: IssueEntitySnapshotAdapter?): Boolean {
        return this != null && !this.isResolved && after?.isResolved == true
    }

    private fun List<EventNotificationAdapter>.has(category: EventCategory) =
        this.find { it.adaptedEventCategory == category } != null

    /**
     * Saved-search reasons are tried first, then tag reasons. A match becomes a new
     * CompositeReason holding a ClusterReason for the root, with the match's mask, plus the
     * matched reason. Null means the recipient is not reached through the cluster.
     */
    private fun findClusterReason(reason: CompositeReason, root: NotificationIssueAdapter): CompositeReason? {
        val rootIssueId = root.id
        // A saved-search reason matches if it points at the root issue or is named like the
        // localized "reported by me" search.
        findSingleClusterReason(reason.savedSearchReasons, rootIssueId, localizer.localizedMsgInServerLocale("youtrack.savedsearch.reported_by_me.name"))?.let {
            return CompositeReason().apply { addClusterReason(ClusterReason(root.adaptedEntity, rootIssueId, it.mask)); addSavedSearchReason(it) }
        }
        // A tag reason matches if it points at the root issue or is the star tag.
        findSingleClusterReason(reason.tagReasons, rootIssueId, starService.starName)?.let {
            return CompositeReason().apply { addClusterReason(ClusterReason(root.adaptedEntity, rootIssueId, it.mask)); addTagReason(it) }
        }
        return null
    }

    private fun findSingleClusterReason(
        folderReasons: Iterable<Reason>,
        rootIssueId: String,
        folderName: String
    ): WatchFolderReason? {
        // The first matching reason in iteration order is returned, and it must be a
        // WatchFolderReason for the cast to succeed.
        folderReasons.forEach {
            if (it.issueId == rootIssueId) {
                return it as WatchFolderReason
            } else if (it.name == folderName)
                return it as WatchFolderReason
        }
        return null
    }

    /**
     * A null analysis yields no jobs. Each task is first filtered by shouldNotify(recipient,
     * sender), and a task whose toPersistJobs returns null adds nothing. The list is pre-sized to
     * the task count, although a single task may add several jobs.
     */
    private fun envelop(analysis: NotificationAnalysisResult?): List<NotificationPersistJob> {
        if (analysis == null) return emptyList()

        return analysis.tasks
            .fold(ArrayList(analysis.tasks.size)) { acc, task ->
                if (shouldNotify(task.recipient, sender)) {
                    toPersistJobs(
                        task,
                        analysis.issueBeforeChange,
                        analysis.issueAfterChange
                    )?.let { acc.addAll(it) }
                }
                acc
            }
    }

    companion object : KLogging() {
        /**
         * This value and the delimiter form the blocks of logInfo.
         */
        private const val DIGEST_JOB_TYPE_PREFIX = "DG_AJ"
        private const val ID_BLOCK_DELIMITER = ":"
    }
}
