/*
 * Registers the digest case for changes that reach users through a duplicate cluster, as a named
 * bean that adds the cluster root variable to the issue digest. Its test data sets the root, a
 * test reason for the recipient and the only-via-duplicate flag. Its real data is a
 * ClusterNotificationData bound to the issue.
 */
package jetbrains.youtrack.notifications.cluster

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.DigestIssueNotificationCase
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.main.createTagTestReason
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.service.issueDuplicateService
import org.springframework.stereotype.Component

/**
 * The digest of a change to a duplicate, sent to those who watch the root of its duplicate cluster.
 */
@Component("digestClusterNotificationCase")
class DigestClusterNotificationCase : DigestIssueNotificationCase(NAME, TITLE_L10N, ALIAS, TEMPLATE_PREFIX) {

    /**
     * Templates of this case can use every issue digest variable and the cluster root.
     */
    override val availableVariables: Set<NotificationDataProperty<*>> =
            super.availableVariables + clusterRootNotificationProperty

    /**
     * The issue's cluster root stands for itself when the issue has no duplicates.
     */
    override fun createTestData(issue: XdIssue, recipient: XdUser): NotificationData {
        val root = if (issueDuplicateService.isInDuplicateCluster(issue)) issueDuplicateService.getRootDuplicate(issue) else issue
        // One snapshot adapter is shared by the root property and the test reason, so both
        // describe the same issue.
        val rootAdapter = IssueEntitySnapshotAdapter(root)
        return super.createTestData(issue, recipient).apply {
            this[clusterRootNotificationProperty] = rootAdapter
            this[reasonNotificationProperty] = createTagTestReason(recipient, rootAdapter)
            // The test data marks the recipient as reached only through the duplicate.
            this[onlyViaDuplicateNotificationProperty] = true
        }
    }

    /**
     * Real data is only bound to the issue's entity here, and no cluster property is set.
     */
    override fun createData(issue: XdIssue): NotificationData = ClusterNotificationData(issue.entity)

    /**
     * The name, title key, alias and template prefix that are passed to the issue digest
     * constructor.
     */
    companion object {
        private const val NAME = "ClusterDigest"
        private const val TITLE_L10N = "NotificationCase.Cluster_digest_title"
        private const val ALIAS = "DC"
        private const val TEMPLATE_PREFIX = "cluster_digest"
    }
}

/**
 * Looks the bean up by name on every access.
 */
val digestClusterNotificationCase: DigestClusterNotificationCase
    get() = ServiceLocator.getBean("digestClusterNotificationCase") as DigestClusterNotificationCase
