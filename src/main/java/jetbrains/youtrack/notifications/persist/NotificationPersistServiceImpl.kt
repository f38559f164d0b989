/*
 * A Spring service that builds persist jobs without running them; storing happens only when a
 * job's persist is called. Email, jabber and open email requests map straight to their job
 * constructors. For notification cases the data is created and adjusted first, then handed to a
 * job that keeps either the data or its rendering, depending on the case.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.notificationService
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Service

/**
 * The bean name must match the name the `notificationPersistService` property looks up.
 */
@Service("notificationPersistService")
class NotificationPersistServiceImpl : NotificationPersistService {

    /**
     * One job per call: a case whose data can be kept stores the data and renders at sending time;
     * any other case is rendered now and stored as text.
     */
    override fun createNotificationPersistJobs(nc: NotificationCase,
                                               sender: XdUser?,
                                               recipient: XdUser,
                                               ctxContainer: XdEntity?,
                                               merge: EventMerge?,
                                               emailHeaders: Map<String, String>?,
                                               updateData: (NotificationData.() -> Unit)?
    ): List<NotificationPersistJob> {
        // The context reaches `createData` only when it is an issue; any other container gives
        // null there, while the job still gets the original container.
        val data = notificationService.createData(nc, ctxContainer as? XdIssue)
        // `updateData` runs before the job is built, so its changes are what gets stored or
        // rendered.
        updateData?.invoke(data)
        return listOf(
                if (nc.isDataPersistable) {
                    CaseDataNotificationPersistJob(recipient, sender, nc, data, ctxContainer, merge, emailHeaders)
                } else {
                    CaseTextNotificationPersistJob(recipient, sender, nc, data, ctxContainer, merge, emailHeaders)
                }
        )
    }

    override fun createEmailPersistJob(recipient: XdUser, sender: XdUser?, project: XdProject?, subject: String, email: String): NotificationPersistJob =
            EmailNotificationPersistJob(recipient, sender, project, subject, email)

    /**
     * Jabber jobs carry no sender.
     */
    override fun createJabberPersistJob(recipient: XdUser, jabber: String): NotificationPersistJob =
            JabberNotificationPersistJob(recipient, jabber)

    override fun createOpenEmailPersistJob(fromEmail: String,
                                           fromPersonal: String?,
                                           toEmails: String,
                                           ccEmails: String?,
                                           subject: String,
                                           body: String,
                                           emailHeaders: Map<String, String>?,
                                           ctxIssue: XdIssue?
    ): NotificationPersistJob =
            OpenEmailNotificationPersistJob(fromEmail, fromPersonal, toEmails, ccEmails, subject, body, emailHeaders, ctxIssue)
}

/**
 * The bean is looked up by name on every access.
 */
val notificationPersistService: NotificationPersistService
    get() = ServiceLocator.getBean("notificationPersistService") as NotificationPersistService
