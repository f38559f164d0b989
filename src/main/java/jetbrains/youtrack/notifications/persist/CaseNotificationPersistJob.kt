/*
 * Base for notification jobs driven by a case. doPersist creates one XdUserNotification for the
 * recipient and fills in the timestamp, sender, cluster, case name and headers. The container
 * type's extension writes the container, and the metadata and content come from the subclass hooks
 * persistMetadata and persistContent. Creation runs under a temporary server principal set to the
 * recipient, and the finally block unsets it again. Nothing is stored when the container is
 * removed or when the extension turns persistent notifications off. render passes data.rootMap,
 * the case template for a component type and the project of a project-document container to
 * templateRenderer.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.persistence.findUserNotificationExtension
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import mu.KLogging
import org.joda.time.DateTime

abstract class CaseNotificationPersistJob(
        recipient: XdUser,
        sender: XdUser?,
        protected val case: NotificationCase,
        protected val data: NotificationData,
        protected val container: XdEntity?,
        protected val merge: EventMerge?,
        internal val emailHeaders: Map<String, String>?
) : UserNotificationPersistJob(recipient, sender) {
    override val reasonInfo: String
        get() = "[${data[reasonNotificationProperty]}]"
    /**
     * The result has the shape [alias:idReadable:mergeId:senderId#recipientId]. The idReadable
     * part appears only for project documents, the merge part only when there is a merge, and ?-?
     * stands in for a missing sender. It is lazy because it is only needed for log messages.
     */
    override val contentInfo by lazy {
        buildString {
            append("[")
            append(case.header.alias).append(":")
            if (container is XdProjectDocument) append(container.idReadable).append(":")
            if (merge != null) append(merge.id).append(":")
            append(sender?.xdId ?: "?-?").append("#").append(recipient.xdId)
            append("]")
        }
    }

    override fun doPersist(): XdNotification? {
        // This check comes before the principal is switched, so a deleted container returns null
        // without touching the principal.
        if (container != null && container.isRemoved) {
            logger.warn { "$contentInfo: is not persisted, container was deleted" }
            return null
        }
        val user = recipient.entity
        val ps = principalManager
        return try {
            // The extension lookup, the entity creation and template rendering in the hooks all
            // run as the recipient.
            ps.setTemporaryServerPrincipal(user)
            val containerType = container?.entity?.type
            val extension = findUserNotificationExtension(containerType)
            // Returning here still runs the finally block, so the temporary principal is always
            // removed.
            if (!extension.isEnabledPersistentNotification) return null
            XdUserNotification.new {
                timestamp = DateTime().millis
                recipient = this@CaseNotificationPersistJob.recipient
                sender = this@CaseNotificationPersistJob.sender
                cluster = data[clusterRootNotificationProperty]?.adaptedEntity?.toXd()
                caseName = this@CaseNotificationPersistJob.case.name
                decompressedHeaders = emailHeaders
                extension.writeContainer(this, container)
                persistMetadata(this)
                persistContent(this)
            }
        } finally {
            ps.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * Null for any container that is not an XdProjectDocument, a null container included, so
     * render then gets no project.
     */
    protected val ctxProject: XdProject?
        get() = if (container is XdProjectDocument) container.project else null

    protected fun render(type: NotificationComponentType): String =
            templateRenderer.render(data.rootMap,
                    case.getTemplateId(type),
                    ctxProject
            )

    companion object : KLogging()
}
