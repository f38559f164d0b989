/*
 * Declares the factory for NotificationPersistJob instances, with one method for each source. A
 * notification case with its data, an already prepared email, a Jabber message, and an email
 * addressed by plain address strings rather than an XdUser recipient each get their own method.
 * Each returned job stores its notification when its persist() is called.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity

/**
 * createNotificationPersistJobs returns a list, so a single case and recipient may yield several
 * jobs. Its optional updateData lambda runs with NotificationData as its receiver.
 */
interface NotificationPersistService {
    //Use update method to modify data if necessary
    fun createNotificationPersistJobs(nc: NotificationCase,
                                      sender: XdUser?,
                                      recipient: XdUser,
                                      ctxContainer: XdEntity? = null,
                                      merge: EventMerge? = null,
                                      emailHeaders: Map<String, String>? = null,
                                      updateData: (NotificationData.() -> Unit)? = null
    ): List<NotificationPersistJob>

    fun createEmailPersistJob(recipient: XdUser,
                              sender: XdUser?,
                              project: XdProject?,
                              subject: String,
                              email: String
    ): NotificationPersistJob

    fun createJabberPersistJob(recipient: XdUser,
                               jabber: String
    ): NotificationPersistJob

    /**
     * Sender and recipients are plain address strings here, with toEmails and ccEmails each passed
     * as a single string.
     */
    fun createOpenEmailPersistJob(fromEmail: String,
                                  fromPersonal: String?,
                                  toEmails: String,
                                  ccEmails: String?,
                                  subject: String,
                                  body: String,
                                  emailHeaders: Map<String, String>? = null,
                                  ctxIssue: XdIssue? = null
    ): NotificationPersistJob
}
