/*
 * Sends prepared MIME notification emails asynchronously through Spring's JavaMail sender. A
 * caller gets a MimeMessageHelper from createMimeMessageHelper, already filled from the template
 * message, completes it and passes it to send. send reads the default-SMTP flag on the calling
 * thread, then queues a task on the notifications executor. That task checks the host against the
 * outbound connection manager, removes duplicate recipients across TO, CC and BCC, adds custom
 * headers and sends. It then reports the recipients and message ID, or the MailException, to the
 * listener.
 */
package jetbrains.youtrack.notifications.sending

import java.nio.charset.StandardCharsets
import javax.activation.CommandMap
import javax.activation.MailcapCommandMap
import javax.annotation.PostConstruct
import javax.mail.Address
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.internet.MimeMessage

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.notifications.MailSendListenerAdapter
import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.task.TaskExecutor
import org.springframework.mail.MailException
import org.springframework.mail.MailPreparationException
import org.springframework.mail.MailSendException
import org.springframework.mail.MailSender
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.mail.javamail.MimeMailMessage
import org.springframework.mail.javamail.MimeMessageHelper
import org.springframework.stereotype.Service

@Service("mailingService")
@LocalScoped
class MailingServiceImpl : MailingService {

    @Autowired
    @Qualifier("notificationsTaskExecutor")
    lateinit var taskExecutor: TaskExecutor

    @Autowired
    lateinit var mailSender: JavaMailSenderImpl
    @Autowired
    lateinit var templateMessage: SimpleMailMessage

    @Autowired
    lateinit var outboundConnectionManager: OutboundConnectionManager

    /**
     * Runs once after injection. It registers activation content handlers for HTML, XML, plain
     * text, multipart and RFC 822 in the process-wide default command map, so MIME parts of these
     * types can be written.
     */
    @PostConstruct
    fun init() {
        val mc = CommandMap.getDefaultCommandMap() as MailcapCommandMap
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html")
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml")
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain")
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed")
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822")
        CommandMap.setDefaultCommandMap(mc)
        // Messages created by this sender use UTF-8 unless a caller sets another encoding.
        mailSender.defaultEncoding = StandardCharsets.UTF_8.name()
    }

    /**
     * The instance is built by hand, so Spring never runs init on it and the given sender keeps
     * its own default encoding. It shares the executor and connection manager, and its template is
     * empty, so its helpers start with no prefilled fields.
     */
    override fun createCustomService(sender: MailSender): MailingService {
        val impl = MailingServiceImpl()
        impl.mailSender = sender as JavaMailSenderImpl
        impl.templateMessage = SimpleMailMessage()
        impl.taskExecutor = this.taskExecutor
        impl.outboundConnectionManager = this.outboundConnectionManager
        return impl
    }

    override fun createMimeMessageHelper(): MimeMessageHelper {
        // The true flag makes the message multipart, so callers can add alternatives or
        // attachments.
        val helper = MimeMessageHelper(mailSender.createMimeMessage(), true, "UTF-8")

        val mimeMailMessage = MimeMailMessage(helper)
        // The wrapper only lets SimpleMailMessage.copyTo write the template's fields into the
        // helper's underlying MimeMessage; the wrapper itself is then dropped.
        templateMessage.copyTo(mimeMailMessage)

        return helper
    }

    override fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>) {
        // The adapter listener lets callers without a listener take the same path.
        send(mailMessage, customHeaders, MailSendListenerAdapter())
    }

    override fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>, listener: MessageSendListener?) {
        // The default SMTP configuration bypasses the outbound connection restrictions
        val isDefaultConfig = transactional { xdNotificationsConfig.defaultSmtp }
        taskExecutor.execute(object : Runnable {
            override fun run() {
                try {
                    if (mailSender.host != null) {
                        // With no host set, the check is skipped. A disallowed host still sends
                        // when the default SMTP configuration is active.
                        if (!outboundConnectionManager.isConnectionAllowed(mailSender.host!!) && !isDefaultConfig) {
                            // The exception is wrapped as a MailException so the catch below
                            // reports it to the listener instead of it escaping the task.
                            throw MailPreparationException(ConnectionToRemoteHostNotAllowedException("Connection to host ${mailSender.host} is not allowed"))
                        }
                    }
                    val mimeMessage = mailMessage.mimeMessage

                    // Deduplication runs before allRecipients is read, so the reported list
                    // matches what is sent.
                    removeDuplicateAddresses(mimeMessage)
                    addCustomHeaders(mimeMessage, customHeaders)

                    val allRecipients = try {
                        mimeMessage.allRecipients
                    } catch (e: MessagingException) {
                        throw MailSendException("Can't get all recipients")
                    }
                    if (allRecipients != null && allRecipients.isNotEmpty()) {
                        mailSender.send(mimeMessage)
                        if (listener != null) {
                            listener.ok(convert(allRecipients), mimeMessage.messageID)
                        }
                    } else {
                        // A null or empty recipient list is reported as an error and not sent.
                        throw MailSendException("Mail not sent. No recipients found.")
                    }
                } catch (e: MailException) {
                    // Only MailException is caught; any other exception leaves the task.
                    listener?.error(e)
                }
            }

            private fun addCustomHeaders(mimeMessage: MimeMessage, customHeaders: Map<String, String>) {
                try {
                    customHeaders.forEach { (key, value) ->
                        mimeMessage.addHeader(key, value)
                    }
                } catch (e: MessagingException) {
                    throw MailSendException("Can't add custom headers")
                }
            }

            private fun removeDuplicateAddresses(mimeMessage: MimeMessage) {
                try {
                    val toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO)
                    val ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC)
                    val bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC)
                    setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses)
                    setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses - toAddresses)
                    // Each address stays only in its highest field. Example: TO={a}, CC={a,b},
                    // BCC={a,b,c} becomes TO={a}, CC={b}, BCC={c}. Hash sets also drop repeats
                    // within one field, and they may reorder it.
                    setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses - ccAddresses - toAddresses)
                } catch (e: MessagingException) {
                    throw MailSendException("Can't remove duplicate addresses", e)
                }
            }

            private fun convert(addresses: Array<Address>): Array<String> {
                return addresses.map { it.toString() }.toTypedArray()
            }

            // A field with no recipients gives an empty set, not null.
            private fun getRecipients(mimeMessage: MimeMessage, type: Message.RecipientType) = mimeMessage.getRecipients(type)?.toHashSet() ?: emptySet<Address>()

            private fun setRecipients(mimeMessage: MimeMessage, type: Message.RecipientType, addresses: Collection<Address>) {
                // An empty collection is passed as null, which removes that recipient header
                // rather than leaving it empty.
                val addressArray = if (addresses.isEmpty()) null else addresses.toTypedArray()
                mimeMessage.setRecipients(type, addressArray)
            }
        })
    }
}
