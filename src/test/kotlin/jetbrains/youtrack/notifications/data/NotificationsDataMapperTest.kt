/*
 * Tests that notificationsDataMapper reads stored notifications back into the data they were made
 * from. The first test produces a digest notification through the analyzer, re-renders its jabber
 * template as the recipient, and expects the result to match the stored content and reason. The
 * second stores a pre-rendered instant email and expects subject, body and project back unchanged,
 * with no reason.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NotificationsDataMapperTest {
    /**
     * Starts the shared test host before fixtures are used.
     */
    init { TestHost.context }

    @Test
    fun `a stored change reads back to the data its content was rendered from`() {
        val (author, watcher) = List(2) { Fixtures.user() }
        val issue = Fixtures.issue(Fixtures.project(), author)
        Changes.watchedTag(watcher, RuleType.NOTIFY_ON_COMMENT_POST.mask, issue)
        Changes.comment(issue, author, "round trip")
        Changes.analyze()

        // The comment rule on the watcher's tag must yield exactly one notification for the issue.
        val n = Changes.notifications(issue).single()
        transactional {
            val data = notificationsDataMapper.read(n)
            val rendered = try {
                // Rendering runs as the watcher, the recipient, and the temporary principal is
                // unset in finally even if rendering fails.
                principalManager.setTemporaryServerPrincipal(watcher.entity)
                templateRenderer.render(data.rootMap, n.case!!.getTemplateId(NotificationComponentType.JABBER_BODY), issue.project)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
            // Re-rendering from the data read back must reproduce the stored content exactly.
            assertEquals(notificationsDataMapper.readRaw(n, XdNotification::content), rendered)
            assertEquals(notificationsDataMapper.readReason(n).toString(), data[reasonNotificationProperty].toString())
        }
    }

    @Test
    fun `a pre-rendered message reads back as written, without a reason`() {
        val user = Fixtures.user()
        val project = Fixtures.project()
        transactional {
            // An instant email comes with its subject and HTML already written; the single
            // notification for this user is then read back.
            notificationService.notifyInstantEmail(user, null, project, "Subject", "<p>Body</p>")
            val n = XdUserNotification.all().asSequence().single { it.recipient == user }
            val data = notificationsDataMapper.read(n)
            assertEquals("Subject", data[subjectNotificationProperty])
            assertEquals("<p>Body</p>", data[htmlBodyNotificationProperty])
            assertEquals(project.entity, data[projectNotificationProperty])
            // Pre-rendered messages carry no reason.
            assertNull(notificationsDataMapper.readReason(n))
        }
    }
}
