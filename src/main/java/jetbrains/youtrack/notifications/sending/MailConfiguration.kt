package jetbrains.youtrack.notifications.sending

import java.util.Properties
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.MailingService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.task.TaskExecutor
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor

/**
 * The SMTP connection and the defaults of outgoing notification mail, from system properties:
 * "jetbrains.youtrack.mail.host" and ".port" (the SMTP server), ".user" and ".password" (when it
 * asks for them), ".protocol" ("smtp" or "smtps"), ".starttls" and ".from" (the sender address of
 * notifications).
 */
@Configuration(proxyBeanMethods = false)
class MailConfiguration {

    @Bean("mailSender")
    fun mailSender(): JavaMailSenderImpl = JavaMailSenderImpl().apply {
        host = setting("host")
        setting("port")?.toIntOrNull()?.let { port = it }
        username = setting("user")
        password = setting("password")
        protocol = setting("protocol") ?: "smtp"
        javaMailProperties = Properties().apply {
            setProperty("mail.$protocol.auth", (username != null).toString())
            setProperty("mail.$protocol.starttls.enable", setting("starttls") ?: "false")
            setProperty("mail.$protocol.connectiontimeout", "30000")
            setProperty("mail.$protocol.timeout", "30000")
        }
    }

    /**
     * Preset fields copied to every notification mail.
     */
    @Bean("templateMessage")
    fun templateMessage(): SimpleMailMessage = SimpleMailMessage().apply {
        from = setting("from")
    }

    /**
     * Sends mail and jabber messages off the caller's thread.
     */
    @Bean("notificationsTaskExecutor")
    fun notificationsTaskExecutor(): TaskExecutor = ThreadPoolTaskExecutor().apply {
        corePoolSize = 2
        maxPoolSize = 2
        setThreadNamePrefix("notifications-")
        setWaitForTasksToCompleteOnShutdown(true)
        setAwaitTerminationSeconds(30)
    }

    private fun setting(name: String): String? = System.getProperty("jetbrains.youtrack.mail.$name")?.takeIf { it.isNotBlank() }
}

/**
 * Each of these looks its bean up by name on every access.
 */
val mailSender: JavaMailSenderImpl
    get() = ServiceLocator.getBean("mailSender") as JavaMailSenderImpl

val mailingService: MailingService
    get() = ServiceLocator.getBean("mailingService") as MailingService
