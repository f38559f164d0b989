package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter

/**
 * Who is to be notified about one change and why, with the issue as it was before and after it.
 * A state is null when the change created or deleted the issue.
 */
interface NotificationAnalysisResult {
    val tasks: List<NotificationTask>
    val issueBeforeChange: IssueEntitySnapshotAdapter?
    val issueAfterChange: IssueEntitySnapshotAdapter?
}
