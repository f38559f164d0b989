package jetbrains.youtrack.notifications

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.start.start
import org.springframework.context.ConfigurableApplicationContext
import java.net.ServerSocket

/**
 * The module started once per test JVM, as the host starts it, with GreenMail as the SMTP server and the XMPP
 * server of .ci/run (prosody on localhost) as the jabber server. The store is shared by all tests, so each test
 * makes its own users, projects and issues.
 */
object TestHost {
    const val START_PROJECT = "START"
    const val ARCHIVED_PROJECT = "ARCH"

    val smtp: GreenMail by lazy {
        val port = ServerSocket(0).use { it.localPort }
        GreenMail(ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).also { it.start() }
    }

    val context: ConfigurableApplicationContext by lazy {
        System.setProperty("jetbrains.youtrack.mail.host", "127.0.0.1")
        System.setProperty("jetbrains.youtrack.mail.port", smtp.smtp.port.toString())
        System.setProperty("jetbrains.youtrack.mail.from", "tracker@localhost")
        setDefault("jetbrains.youtrack.jabber.host", "localhost")
        setDefault("jetbrains.youtrack.jabber.port", "5222")
        setDefault("jetbrains.youtrack.jabber.user", "notifier")
        setDefault("jetbrains.youtrack.jabber.password", "notifier-secret")
        transactional {
            XdProject.new { name = "Start"; shortName = START_PROJECT }
            XdProject.new { name = "Archived"; shortName = ARCHIVED_PROJECT; archived = true }
        }
        start()
    }

    private fun setDefault(name: String, value: String) {
        if (System.getProperty(name) == null) System.setProperty(name, value)
    }

    inline fun <reified T> bean(name: String): T = context.getBean(name) as T
}
