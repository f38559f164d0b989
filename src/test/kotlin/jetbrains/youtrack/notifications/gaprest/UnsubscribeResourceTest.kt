/*
 * Tests the unsubscribe endpoint with tokens taken from real mail. muteToken mentions the user in
 * a comment, runs analysis, sends the stored notifications, and extracts the token from the HTML
 * link. follow calls getUnsubscribe or postUnsubscribe under Rest.call, waits for the user action
 * job processor to run a marker job, and returns the redirect target. muted then reads the muted
 * threads from the user's notifications profile.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistence.customfields.getUserActionJobProcessor
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import jetbrains.youtrack.notifications.sending.awaitMail
import jetbrains.youtrack.notifications.sending.sendStored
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
import javax.mail.Multipart
import javax.mail.Part
import javax.ws.rs.core.Response

class UnsubscribeResourceTest {
    /**
     * TestHost.context is read before the bean lookup. The per-instance fields give each test its
     * own user and issue.
     */
    private val resource = TestHost.context.let { TestHost.bean<UnsubscribeResource>("unsubscribeResource") }
    private val user = Rest.user()
    private val issue = Fixtures.issue(Fixtures.project(), user)

    /** The token of the mute link in the mail the module sends the user about a comment that mentions them. */
    private fun muteToken(): String {
        // The comment is written by a separate fresh user and mentions the test user by login.
        Changes.comment(issue, Fixtures.user(), "Look, @${user.login}")
        Changes.analyze()
        sendStored()
        // The regex captures an href value up to its closing quote, where the value contains
        // /api/unsubscribe?token=. Each !! fails the test if there is no mail HTML or no such
        // link.
        val link = Regex("href=\"([^\"]*/api/unsubscribe\\?token=[^\"]*)\"").find(awaitMail(user.email!!).html()!!)!!.groupValues[1]
        // The token is URL-decoded from the link, so a "%2B" becomes "+" and a literal "+" becomes
        // a space.
        return URLDecoder.decode(link.substringAfter("token="), "UTF-8")
    }

    /**
     * For a multipart, it searches the body parts depth-first and returns the first HTML it finds.
     * A single part gives its content only when it is text/html.
     */
    private fun Part.html(): String? = when (val content = content) {
        is Multipart -> (0 until content.count).firstNotNullOfOrNull { content.getBodyPart(it).html() }
        else -> if (isMimeType("text/html")) content as String else null
    }

    /** A request from the link, with [loggedIn] as the host's user of the request (null: nobody, the guest); waits for the queued change. */
    private fun follow(token: String?, loggedIn: XdUser?, post: Boolean = false): String {
        val response: Response = Rest.call(loggedIn) {
            if (post) resource.postUnsubscribe(token, Rest.request(emptyMap())) else resource.getUnsubscribe(token, Rest.request(emptyMap()))
        }
        // The marker job counts the latch down when it runs. If it has not run within 10 seconds,
        // the assertion fails.
        val done = CountDownLatch(1)
        getUserActionJobProcessor().queue(object : Job() { override fun execute() = done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Every outcome is a 307 redirect, and callers compare its location.
        assertEquals(307, response.status)
        return response.location.toString()
    }

    private fun muted(): List<XdIssue> = transactional { userProfileService.getNotificationsProfile(user).mutedThreads.toList() }

    @Test
    fun `the mute link mutes the thread`() {
        // A guest following the mute link is sent to /unsubscribed, and the issue becomes muted.
        assertEquals("${Rest.CONTEXT_PATH}/unsubscribed", follow(muteToken(), null))
        assertEquals(listOf(issue), muted())
    }

    @Test
    fun `no token is an error, the same user goes to the settings, a user token unsubscribes by email`() {
        // A missing token redirects to /error, whoever is logged in.
        assertEquals("${Rest.CONTEXT_PATH}/error", follow(null, Rest.user()))
        val xdId = transactional { issue.xdId }
        // When the token's own user posts it, the redirect goes to the notification settings with
        // mute set to the issue's xdId, and nothing is muted yet.
        assertEquals("${Rest.CONTEXT_PATH}/users/?tab=notifications&mute=$xdId", follow(muteToken(), user, post = true))
        assertEquals(emptyList<XdIssue>(), muted())

        // A user token signed with no entity and UNSUBSCRIBE duration turns off email
        // notifications even with a different user logged in, and it mutes nothing.
        val token = transactional { entitySigningService.newSign(user, null, SignatureDuration.UNSUBSCRIBE) }
        assertEquals("${Rest.CONTEXT_PATH}/unsubscribed", follow(token, Rest.user(), post = true))
        assertFalse(transactional { userProfileService.getNotificationsProfile(user).isEmailNotificationsEnabled })
        assertEquals(emptyList<XdIssue>(), muted())
    }
}
