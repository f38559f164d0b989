// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): the mailing service contract, send listeners, message ids and the mail message builder.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.springframework.mail.MailSender
import org.springframework.mail.javamail.MimeMessageHelper
import javax.mail.internet.InternetAddress

interface MessageSendListener {
    fun ok(recipients: Array<String>, messageId: String?)
    fun error(e: Exception)
}

open class MailSendListenerAdapter : MessageSendListener {
    override fun ok(recipients: Array<String>, messageId: String?) {}
    override fun error(e: Exception) {}
}

interface MailingService {
    fun createCustomService(sender: MailSender): MailingService
    fun createMimeMessageHelper(): MimeMessageHelper
    fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>)
    fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>, listener: MessageSendListener?)
}

interface MessageIdUtils {
    fun generateSystemId(): String
    fun generateIssueId(): String
    fun generateRootId(nonHistoricalIssue: XdIssue): String
}

/**
 * Collects addresses, subject, text and headers, then builds one MIME message through [service] and hands it over.
 */
class MailMessageBuilder(private val listener: MessageSendListener?) {
    lateinit var service: MailingService
    private val to = mutableListOf<InternetAddress>()
    private val cc = mutableListOf<InternetAddress>()
    private var from: InternetAddress? = null
    private var subject: String? = null
    private var plainText: String? = null
    private var htmlText: String? = null
    private val headers = LinkedHashMap<String, String>()

    fun addTo(email: String, personal: String?) {
        to.add(InternetAddress(email, personal, "UTF-8"))
    }

    fun addCc(email: String, personal: String?) {
        cc.add(InternetAddress(email, personal, "UTF-8"))
    }

    fun setFrom(email: String, personal: String?) {
        from = InternetAddress(email, personal, "UTF-8")
    }

    fun setSubject(subject: String) {
        this.subject = subject
    }

    fun setText(plainText: String, htmlText: String?) {
        this.plainText = plainText
        this.htmlText = htmlText
    }

    fun addCustomHeaders(customHeaders: Map<String, String>) {
        headers.putAll(customHeaders)
    }

    fun send() {
        val helper = service.createMimeMessageHelper()
        from?.let { helper.setFrom(it) }
        to.forEach { helper.addTo(it) }
        cc.forEach { helper.addCc(it) }
        subject?.let { helper.setSubject(it) }
        val html = htmlText
        if (html != null) helper.setText(plainText ?: "", html) else helper.setText(plainText ?: "")
        service.send(helper, headers, listener)
    }
}
