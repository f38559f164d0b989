/*
 * Persists an email to plain addresses as an `XdOpenNotification`, in a single `doPersist` call.
 * That call sets the addresses, headers, issue, data and content inside the entity initializer.
 * The subject and HTML body go through the data mapper like other notifications, and the
 * plain-text form of the body becomes the content.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.sending.plainTextUtil
import org.joda.time.DateTime

/**
 * Stores an email to plain addresses; it is sent by the open email channel.
 */
class OpenEmailNotificationPersistJob(
        private val fromEmail: String,
        private val fromPersonal: String?,
        private val toEmails: String,
        private val ccEmails: String?,
        private val subject: String,
        private val body: String,
        private val emailHeaders: Map<String, String>?,
        private val ctxIssue: XdIssue?
) : AbstractNotificationPersistJob() {

    override val reasonInfo: String get() = "[open email]"

    /**
     * toEmails appears as given, whole; without an issue the id part is ?-?.
     */
    override val contentInfo by lazy {
        "[OEM:${ctxIssue?.idReadable ?: "?-?"}:$fromEmail#$toEmails]"
    }

    override fun doPersist(): XdNotification? {
        // A context issue deleted before the job runs is left out; the mail is still stored.
        val issue = ctxIssue?.takeUnless { it.isRemoved }
        return XdOpenNotification.new {
            timestamp = DateTime().millis
            fromEmail = this@OpenEmailNotificationPersistJob.fromEmail
            fromPersonal = this@OpenEmailNotificationPersistJob.fromPersonal
            toEmails = this@OpenEmailNotificationPersistJob.toEmails
            ccEmails = this@OpenEmailNotificationPersistJob.ccEmails
            this.issue = issue
            // The `decompressedHeaders` setter stores null for null or empty headers.
            decompressedHeaders = emailHeaders
            notificationsDataMapper.write(this, NotificationDataImpl().also {
                it[subjectNotificationProperty] = subject
                it[htmlBodyNotificationProperty] = body
                // The project is taken from the issue that passed the removal check, so a removed
                // issue also leaves the project out.
                it[projectNotificationProperty] = issue?.project?.entity
            })
            notificationsDataMapper.writeRaw(this, XdNotification::content, plainTextUtil.toPlainText(body))
        }
    }
}
