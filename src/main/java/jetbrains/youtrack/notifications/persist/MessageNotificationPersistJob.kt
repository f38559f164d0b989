/*
 * Persists a ready-made email or jabber message as a user notification. `doPersist` creates the
 * `XdUserNotification` and, inside its initializer, calls `persistMetadata` and then
 * `persistContent`. Both read the same lazily built data, so `createData` runs at most once per
 * job. The subclasses supply only the kind tag for log lines and the properties put in the data.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.sending.plainTextUtil
import org.joda.time.DateTime

/**
 * Stores a ready message for a user, without a case: the sending picks the channel from what the
 * message holds (a subject and an HTML body go by email, a text body by jabber).
 */
abstract class MessageNotificationPersistJob(recipient: XdUser, sender: XdUser?) : UserNotificationPersistJob(recipient, sender) {

    protected abstract val kind: String

    /**
     * The message; its text is also the content.
     */
    protected abstract fun createData(): NotificationData

    override val reasonInfo: String get() = "[instant $kind]"

    /**
     * The sender part falls back to ?-? when there is no sender; e.g. every jabber job gives
     * [JB:?-?#, then the recipient's `xdId`, then ].
     */
    override val contentInfo by lazy {
        "[$kind:${sender?.xdId ?: "?-?"}#${recipient.xdId}]"
    }

    override fun doPersist(): XdNotification? {
        // A recipient removed before the job runs gets nothing: a warning is logged and null is
        // returned, meaning nothing was stored.
        if (recipient.isRemoved) {
            logger.warn { "$contentInfo: is not persisted, recipient was deleted" }
            return null
        }
        return XdUserNotification.new {
            timestamp = DateTime().millis
            recipient = this@MessageNotificationPersistJob.recipient
            sender = this@MessageNotificationPersistJob.sender
            persistMetadata(this)
            persistContent(this)
        }
    }

    private val data by lazy { createData() }

    override fun persistMetadata(notification: XdUserNotification) {
        notificationsDataMapper.write(notification, data)
    }

    override fun persistContent(notification: XdUserNotification) {
        // The content is the text body when set, otherwise the HTML body converted to plain text;
        // with neither, null is written.
        val text = data[textBodyNotificationProperty] ?: data[htmlBodyNotificationProperty]?.let { plainTextUtil.toPlainText(it) }
        notificationsDataMapper.writeRaw(notification, XdNotification::content, text)
    }
}

/**
 * An email with a rendered subject and HTML body.
 */
class EmailNotificationPersistJob(
        recipient: XdUser,
        sender: XdUser?,
        private val project: XdProject?,
        private val subject: String,
        private val email: String
) : MessageNotificationPersistJob(recipient, sender) {

    override val kind get() = "EM"

    override fun createData() = NotificationDataImpl().also {
        it[subjectNotificationProperty] = subject
        it[htmlBodyNotificationProperty] = email
        it[projectNotificationProperty] = project?.entity
    }
}

/**
 * A jabber message.
 */
class JabberNotificationPersistJob(
        recipient: XdUser,
        private val jabber: String
) : MessageNotificationPersistJob(recipient, null) {

    override val kind get() = "JB"

    override fun createData() = NotificationDataImpl().also {
        it[textBodyNotificationProperty] = jabber
    }
}
