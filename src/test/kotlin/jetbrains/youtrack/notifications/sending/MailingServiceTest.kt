/*
 * Tests the mailingService bean against the test SMTP server. It checks that a mail carries its
 * custom headers and the configured sender, that an address given in several fields stays only in
 * the most visible one, and that a missing recipient or a blocked host reaches the listener as an
 * error. Results arrive asynchronously through MessageSendListener, which Outcome turns into a
 * future. Received mails are fetched with awaitMail.
 */
package jetbrains.youtrack.notifications.sending

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.mail.Message
import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.springframework.mail.MailSendException
import org.springframework.mail.javamail.JavaMailSenderImpl

class MailingServiceTest {
    private val mailingService get() = TestHost.bean<MailingService>("mailingService")

    /** The recipients the service reports, or its error. */
    private class Outcome : MessageSendListener {
        // Completed by whichever callback comes first: ok with the recipients, or error.
        val result = CompletableFuture<List<String>>()
        override fun ok(recipients: Array<String>, messageId: String?) { result.complete(recipients.toList()) }
        override fun error(e: Exception) { result.completeExceptionally(e) }
        // Waits at most 20 seconds; throws TimeoutException if neither callback arrived, and
        // ExecutionException if error did.
        fun get(): List<String> = result.get(20, TimeUnit.SECONDS)
        // Fails unless get throws ExecutionException; returns the exception error was given, which
        // the future wrapped.
        fun error(): Throwable = assertThrows(ExecutionException::class.java) { get() }.cause!!
    }

    /**
     * A unique local part keeps mails from other tests or runs from matching in awaitMail.
     */
    private fun address() = Fixtures.unique("mail") + "@localhost"

    @Test
    fun `a mail arrives with its custom headers and the configured sender`() {
        val to = address()
        val helper = mailingService.createMimeMessageHelper().apply { setTo(to); setSubject("Mailing"); setText("Body") }
        val outcome = Outcome()
        // The map's entries arrive as headers of the mail; X-Notification carries the recipient,
        // so the received header can be compared with it.
        mailingService.send(helper, mapOf("X-Notification" to to), outcome)

        assertEquals(listOf(to), outcome.get())
        val mail = awaitMail(to)
        assertEquals(to, mail.getHeader("X-Notification", null))
        // The test expects the sender configured in the test host, tracker@localhost.
        assertEquals("tracker@localhost", mail.from.single().toString())
    }

    @Test
    fun `each address is kept only in its most visible field`() {
        // a goes to To, Cc and Bcc, b to Cc and Bcc, c only to Bcc.
        val (a, b, c) = listOf(address(), address(), address())
        val helper = mailingService.createMimeMessageHelper().apply {
            setTo(a); setCc(arrayOf(a, b)); setBcc(arrayOf(a, b, c)); setSubject("Duplicates"); setText("Body")
        }
        val outcome = Outcome()
        mailingService.send(helper, emptyMap(), outcome)

        // Sorted because the reported order isn't asserted; each address must be reported exactly
        // once.
        assertEquals(listOf(a, b, c), outcome.get().sorted())
        // a is in To, so Cc loses a and keeps only b.
        assertEquals(listOf(b), awaitMail(a).getRecipients(Message.RecipientType.CC).map { it.toString() })
    }

    @Test
    fun `no recipients and a blocked host reach the listener as errors`() {
        val none = Outcome()
        mailingService.send(mailingService.createMimeMessageHelper().apply { setSubject("Nobody"); setText("Body") }, emptyMap(), none)
        // A helper with no To, Cc or Bcc makes the send fail with MailSendException.
        assertInstanceOf(MailSendException::class.java, none.error())

        val blockedHosts = TestHost.context.getBean(OutboundConnectionManager::class.java).blockedHosts
        // A .invalid name never resolves, so the host can't be reached even by a real lookup.
        val host = Fixtures.unique("blocked") + ".invalid"
        blockedHosts.add(host)
        try {
            // The custom service sends through a fresh JavaMailSenderImpl aimed at the blocked
            // host.
            val custom = mailingService.createCustomService(JavaMailSenderImpl().also { it.host = host })
            val blocked = Outcome()
            custom.send(custom.createMimeMessageHelper().apply { setTo(address()); setSubject("Blocked"); setText("Body") }, emptyMap(), blocked)
            // The blocking exception is the cause of the error the listener got, one level below
            // it.
            assertInstanceOf(ConnectionToRemoteHostNotAllowedException::class.java, blocked.error().cause)
        } finally {
            // Unblocked in finally so the shared OutboundConnectionManager is left as it was
            // found.
            blockedHosts.remove(host)
        }
    }
}
