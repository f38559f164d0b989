// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): builds preview data for a template from the chosen preview issue and the case that uses the template.
package jetbrains.youtrack.api.notifications

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.main.NotificationPool
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement

class PreviewTestDataBuilder {
    /**
     * The issue previews are rendered for, as stored by the module.
     */
    val previewIssue: XdIssue?
        get() = XdNotificationManagement.get().templateIssue

    /**
     * Sample data of the first case using [templateId], for the preview issue as the logged-in user sees it.
     */
    fun createTestData(templateId: String): NotificationData {
        val issue = previewIssue ?: throw IllegalArgumentException("No preview issue is chosen")
        val pool = ServiceLocator.getBean("notificationPool") as NotificationPool
        val case = pool.findNotificationCasesUsing(templateId).firstOrNull()
                ?: throw IllegalArgumentException("No notification case uses template $templateId")
        return case.createTestData(issue, xdLoggedInUser)
    }
}

val previewTestDataBuilder = PreviewTestDataBuilder()
