/*
 * Implements the notification service by turning each request into persist jobs from
 * notificationPersistService and persisting them at once. Instant email and Jabber requests each
 * create one job. notifyCase fills the data passed to its jobs with an issue snapshot taken as the
 * recipient, the case header and any caller changes. createData picks the data container by
 * notification case.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.notifications.NotificationService
import jetbrains.youtrack.notifications.cluster.ClusterNotificationData
import jetbrains.youtrack.notifications.cluster.digestClusterNotificationCase
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.DigestNotificationData
import jetbrains.youtrack.notifications.persist.notificationPersistService

import org.springframework.stereotype.Service

@Service("notificationService")
class NotificationServiceImpl : NotificationService {

  override fun notifyInstantEmail(recipient: XdUser, sender: XdUser?, project: XdProject?, subject: String, email: String) {
    notificationPersistService.createEmailPersistJob(recipient, sender, project, subject, email).persist()
  }

  override fun notifyInstantJabber(recipient: XdUser, message: String) {
    notificationPersistService.createJabberPersistJob(recipient, message).persist()
  }

  /**
   * ctxIssue may be null, in which case no issue snapshot is stored. updateData runs last, so it
   * can overwrite the issue and header values set before it.
   */
  fun notifyCase(nc: NotificationCase, recipient: XdUser, ctxIssue: XdIssue?, updateData: ((NotificationData) -> Unit)?) {
    // The lambda fills NotificationData as its receiver, and each job returned is then persisted
    // in order.
    notificationPersistService.createNotificationPersistJobs(nc, null, recipient, ctxIssue) {
      if (ctxIssue != null) {
        // the snapshot is taken on behalf of the recipient
        val snapshot = principalManager.let { pm ->
          try {
            // The recipient's entity is the principal only while the snapshot is built. The
            // finally block unsets it even if building the snapshot throws.
            pm.setTemporaryServerPrincipal(recipient.entity)
            IssueEntitySnapshotAdapter(ctxIssue)
          } finally {
            pm.unsetTemporaryServerPrincipal()
          }
        }
        this[issueNotificationProperty] = snapshot
      }
      this[headerNotificationProperty] = nc.header.value
      updateData?.invoke(this)
    }.forEach { it.persist() }
  }

  /**
   * Only the digest cluster case gets ClusterNotificationData. Any other case, null included, gets
   * DigestNotificationData, and both receive the issue entity or null.
   */
  override fun createData(nc: NotificationCase?, ctxIssue: XdIssue?): NotificationData =
    if (nc == digestClusterNotificationCase) {
      ClusterNotificationData(ctxIssue?.entity)
    } else {
      DigestNotificationData(ctxIssue?.entity)
    }
}
