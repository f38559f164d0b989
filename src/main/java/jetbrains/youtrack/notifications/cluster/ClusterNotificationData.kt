package jetbrains.youtrack.notifications.cluster

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.main.DigestNotificationData

/**
 * Data of a cluster digest; it renders like an issue digest, in the context of the changed issue.
 */
class ClusterNotificationData(ctxIssue: Entity?) : DigestNotificationData(ctxIssue)
