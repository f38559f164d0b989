package jetbrains.youtrack.notifications.jabber

import javax.annotation.PostConstruct
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Applies the XMPP settings from system properties to the jabber service:
 * "jetbrains.youtrack.jabber.host" and ".port" (the XMPP server), ".service" (the XMPP domain, the
 * host when unset), ".user", ".password" and ".resource". Without a host jabber stays off.
 */
@Component
class JabberSettings {

    @Autowired
    private lateinit var jabberService: YoutrackJabberServiceImpl

    @PostConstruct
    fun apply() {
        val host = setting("host") ?: run {
            logger.info { "Jabber host is not set, jabber notifications are off" }
            return
        }
        jabberService.setHost(host)
        setting("service")?.let { jabberService.service = it }
        jabberService.port = setting("port")?.toIntOrNull() ?: DEFAULT_PORT
        jabberService.userName = setting("user")
        jabberService.password = setting("password")
        jabberService.resourceName = setting("resource")
        logger.info { "Jabber notifications are sent as ${jabberService.userName} via $host:${jabberService.port}" }
    }

    private fun setting(name: String): String? = System.getProperty("jetbrains.youtrack.jabber.$name")?.takeIf { it.isNotBlank() }

    companion object : KLogging() {
        private const val DEFAULT_PORT = 5222
    }
}
