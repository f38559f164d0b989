package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistence.customfields.getUserActionJobProcessor
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.data.IssueEntityAdapter
import jetbrains.youtrack.notifications.model.BasicNotificationConfigurationExtension
import jetbrains.youtrack.security.SignatureDuration
import jetbrains.youtrack.security.entitySigningService
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.ws.rs.core.Response

class UnsubscribeResourceTest {
    private val resource = TestHost.context.let { TestHost.bean<UnsubscribeResource>("unsubscribeResource") }
    private val user = Rest.user()
    private val issue = Fixtures.issue(Fixtures.project(), user)

    /** The token of the mute link the notification templates put in an email. */
    private fun muteToken(): String = transactional {
        val link = BasicNotificationConfigurationExtension.getSettingUrlWithMute(user.entity, IssueEntityAdapter(issue))
        URLDecoder.decode(link.substringAfter("/api/unsubscribe?token="), "UTF-8")
    }

    /** A request from the link, with [loggedIn] as the host's user of the request (null: nobody, the guest); waits for the queued change. */
    private fun follow(token: String?, loggedIn: XdUser?, post: Boolean = false): String {
        val response: Response = Rest.call(loggedIn) {
            if (post) resource.postUnsubscribe(token, Rest.request(emptyMap())) else resource.getUnsubscribe(token, Rest.request(emptyMap()))
        }
        val done = CountDownLatch(1)
        getUserActionJobProcessor().queue(object : Job() { override fun execute() = done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(307, response.status)
        return response.location.toString()
    }

    private fun muted(): List<XdIssue> = transactional { userProfileService.getNotificationsProfile(user).mutedThreads.toList() }

    @Test
    fun `the mute link mutes the thread`() {
        assertEquals("${Rest.CONTEXT_PATH}/unsubscribed", follow(muteToken(), null))
        assertEquals(listOf(issue), muted())
    }

    @Test
    fun `no token is an error, the same user goes to the settings, a user token unsubscribes by email`() {
        assertEquals("${Rest.CONTEXT_PATH}/error", follow(null, Rest.user()))
        val xdId = transactional { issue.xdId }
        assertEquals("${Rest.CONTEXT_PATH}/users/?tab=notifications&mute=$xdId", follow(muteToken(), user, post = true))
        assertEquals(emptyList<XdIssue>(), muted())

        val token = transactional { entitySigningService.newSign(user, null, SignatureDuration.UNSUBSCRIBE) }
        assertEquals("${Rest.CONTEXT_PATH}/unsubscribed", follow(token, Rest.user(), post = true))
        assertFalse(transactional { userProfileService.getNotificationsProfile(user).isEmailNotificationsEnabled })
        assertEquals(emptyList<XdIssue>(), muted())
    }
}
