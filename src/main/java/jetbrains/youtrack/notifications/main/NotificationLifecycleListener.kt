/*
 * On application start, sets the notification job processor's wait time, then in one transaction
 * registers each non-archived project with the notification configuration provider and fetches the
 * notification management entity; stop does nothing.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.controller.notificationConfigurationProvider
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.notifications.sending.NotificationJobProcessorUtils
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class NotificationLifecycleListener : AppLifecycleListener {
    override fun start() {
        NotificationJobProcessorUtils.initTimeToWait()
        transactional {
            // Register every matching project with the notification configuration provider
            XdProject.all().asSequence()
                .filter { project: XdProject -> !project.archived }
                .forEach { project: XdProject ->
                    notificationConfigurationProvider.addProject(project)
                }
            // The result is discarded, so only the fetch inside this transaction matters here.
            XdNotificationManagement.get()
        }
    }

    /**
     * No cleanup runs, so registered projects are never removed here.
     */
    override fun stop() {

    }
}
