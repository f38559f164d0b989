/*
 * End-to-end tests of sending stored notifications. Changes, instant emails, jabber messages, open
 * emails and a case defined in the test are stored first. sendStored then runs one sending
 * durability job, and the result is read from the test SMTP server or from the Watcher jabber
 * client. Two tests check the steps in between: a blocked email address gets no email job, and a
 * notification whose jobs can't be made doesn't hold back the sending cursor.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import jetbrains.youtrack.notifications.jabber.Watcher
import jetbrains.youtrack.notifications.main.DigestIssueNotificationCase
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.profile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SendingTest {
    private val notificationService get() = TestHost.bean<NotificationServiceImpl>("notificationService")

    @Test
    fun `a stored notification of a change is sent by email with its rendered subject and the issue's root id`() {
        val (author, user) = Fixtures.user() to Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), author, "Sent from the store")
        // Mentioning the user by login in the comment makes them a recipient of the stored
        // notification.
        Changes.comment(issue, author, "Look, @${user.login}")
        Changes.analyze()
        // analyze stores the notifications; only this call sends them.
        sendStored()

        val mail = awaitMail(user.email!!)
        val (idReadable, rootId) = transactional { issue.idReadable to issue.emailMessageId }
        // The subject is built as [header] idReadable summary.
        assertEquals("[Commented] $idReadable Sent from the store", mail.subject)
        assertEquals("<$idReadable@127.0.0.1>", rootId)
        // References names the issue's root id, while the mail's own Message-ID is a fresh Issue
        // id.
        assertEquals(rootId, mail.getHeader("References", null))
        assertTrue(mail.messageID.matches(Regex("<Issue\\d+@127\\.0\\.0\\.1>")), mail.messageID)
    }

    @Test
    fun `instant emails, jabber messages and open emails are stored as such and then sent`() {
        // Watcher logs in first, so it is online when the jabber message is sent.
        Watcher.login()
        val user = Fixtures.user { jabber = Watcher.JID }
        val text = Fixtures.unique("Instant message ")
        val to = Fixtures.unique("open") + "@localhost"
        transactional {
            notificationService.notifyInstantEmail(user, null, null, "Instant $text", "<p>Hi</p>")
            notificationService.notifyInstantJabber(user, text)
            // The open email goes to a bare address with no user; the given name and address
            // become its From.
            notificationPersistService.createOpenEmailPersistJob("desk@localhost", "Desk", to, null, "Open mail $to", "<p>Hi</p>").persist()
        }
        sendStored()

        // Only the bare JID of the sender is compared, so its resource doesn't matter.
        assertEquals("notifier@localhost", Watcher.await(text).from.asBareJid().toString())
        assertEquals("Instant $text", awaitMail(user.email!!).subject)
        val mail = awaitMail(to)
        assertEquals("Open mail $to", mail.subject)
        assertEquals("Desk <desk@localhost>", mail.from.single().toString())
    }

    @Test
    fun `a recipient whose email address is blocked gets no email job`() {
        val (author, user) = Fixtures.user() to Fixtures.user { jabber = Watcher.JID }
        transactional { user.profile.emailBlocked = true }
        val issue = Fixtures.issue(Fixtures.project(), author)
        Changes.comment(issue, author, "Look, @${user.login}")
        Changes.analyze()
        val jobs = transactional {
            // Jobs are built for the user's single notification without sending anything; with
            // email blocked, only the jabber job may remain.
            notificationChannelService.createNotificationJobs(Changes.notifications(issue).single { it.recipient == user })
        }
        assertEquals(listOf(JabberNotificationJob::class), jobs.map { it::class })
    }

    @Test
    fun `the cursor moves past a notification whose jobs cannot be made`() {
        val id = transactional {
            // An unknown case name and unparseable data, so no jobs can be made from this
            // notification.
            XdUserNotification.new {
                timestamp = System.currentTimeMillis()
                recipient = Fixtures.user()
                caseName = "NoSuchCase"
                notificationData = "not data"
            }.entityId.localId
        }
        sendStored()
        // At least id, because notifications stored later may already have been passed as well.
        assertTrue(transactional { XdSendingDurability.get().lastSentUserNotificationId } >= id)
    }

    @Test
    fun `a case of the host is stored rendered with its update, then sent`() {
        val user = Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), user, "Host case")
        val digest = TestHost.bean<DigestIssueNotificationCase>("digestIssueNotificationCase")
        // A case defined only in the test, borrowing the digest case's templates.
        val hostCase = object : AbstractNotificationCase("HostCase", "HostCase.title") {
            override val header = object : NotificationHeaderImpl("HC") { override val value = "Host" }
            override fun getTemplateId(type: NotificationComponentType) = digest.getTemplateId(type)
        }
        transactional { notificationService.notifyCase(hostCase, user, issue) {
            it[headerNotificationProperty] = "Mentioned"
            it[recipientNotificationProperty] = user.entity // the digest templates it renders with sign the unsubscribe link for the recipient
        } }
        // The notification is stored under the case's own name.
        assertEquals("HostCase", transactional { Changes.notifications(issue).single().caseName })
        sendStored()

        // The subject takes the header set through headerNotificationProperty, "Mentioned", rather
        // than the case header's value.
        assertEquals("[Mentioned] ${transactional { issue.idReadable }} Host case", awaitMail(user.email!!).subject)
    }
}
