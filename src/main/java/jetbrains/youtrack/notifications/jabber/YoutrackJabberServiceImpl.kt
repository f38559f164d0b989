/*
 * Keeps one shared XMPP connection, built with Smack, for sending notification messages, and
 * rebuilds it when it is needed. getConnection checks the outbound-connection policy, then
 * reconnects through tryConnection whenever the cached connection is missing, disconnected or
 * unauthenticated, retrying with other XMPP domains. Changing the host, port, credentials,
 * resource name or legacy SSL flag drops the cached connection through setHost or the observable
 * delegates, so the next getConnection reconnects with the new settings. Sends go to a task
 * executor as SendTask objects, and reRequestAuth throttles subscription requests per user through
 * a shared map of timestamps.
 */
package jetbrains.youtrack.notifications.jabber

import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.notifications.jabber.YoutrackJabberService
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import mu.KLogging

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.ping.PingManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.task.TaskExecutor
import org.springframework.stereotype.Service

import webr.framework.controller.WebLocalScope

@LocalScoped
@Service("jabberService")
class YoutrackJabberServiceImpl : AppLifecycleListenerAdapter(), YoutrackJabberService {

  @Autowired
  private lateinit var outboundConnectionManager: OutboundConnectionManager
  /**
   * Cached connection; tryConnection sets it and disconnect clears it to null.
   */
  private var privateConnection: XMPPTCPConnection? = null
  private var myHost: String? = null
  /**
   * XMPP domain; setHost copies the host into it, except that talk.google.com becomes gmail.com.
   * Assigning this property directly does not reset the connection.
   */
  var service: String? = null
  /**
   * Each delegated property below resets the connection only when the new value differs from the
   * old one.
   */
  var resourceName: String? by nullableResetConnectionDelegate()
  var port: Int by resetConnectionDelegate(0)
  var userName: String? by nullableResetConnectionDelegate()
  var password: String? by nullableResetConnectionDelegate()
  var legacySSLSupport: Boolean by resetConnectionDelegate(false)
  var sslContext: SSLContext? = null
  /**
   * Maps a lower-cased user id to the time in milliseconds when its last subscription request was
   * sent; reRequestAuth reads and writes it.
   */
  internal val rosterEntryRegistrationTime = ConcurrentHashMap<String, Long>()

  @Autowired
  @Qualifier("notificationsTaskExecutor")
  private lateinit var taskExecutor: TaskExecutor

  /**
   * Synchronized so that concurrent senders share one reconnect. The policy check runs on every
   * call with a host set, even when a connection is already cached.
   */
  @Synchronized
  internal fun getConnection(): XMPPConnection? {
    val host = myHost
    if (host != null) {
      val defaultJabber: Boolean =
        transactional {
          xdNotificationsConfig.defaultJabber
        }
      // The host is rejected only if the outbound connection manager forbids it and the
      // defaultJabber setting, read in a transaction, is off.
      if (!outboundConnectionManager.isConnectionAllowed(host) && !defaultJabber) {
        throw ConnectionToRemoteHostNotAllowedException("Connection to " + myHost + " is not allowed")
      }
    }
    try {
      val connection = privateConnection
      // Only a connection that is both connected and authenticated is reused; anything else is
      // torn down and rebuilt.
      if (connection == null || !connection.isConnected || !connection.isAuthenticated) {
        disconnect()
        try {
          tryConnection(myHost, port, service)
        } catch (e: Exception) {
          // When a service was configured explicitly, the first failure is final; the fallbacks
          // below run only for a blank service.
          val service = this.service
          if (!service.isNullOrBlank()) {
            throw RuntimeException(e)
          }
          try {
            logger.info("First connection attempt failed, setting service=host")
            // The second attempt uses the host itself as the XMPP domain.
            tryConnection(myHost, port, myHost)
          } catch (e1: XMPPException) {
            val currentUser = this.userName
            if (currentUser != null) {
              // For "a@b" parsedDomain is "b"; without "@", substringAfter returns the whole
              // string, so it equals userName and the third attempt is skipped.
              val parsedDomain = currentUser.substringAfter("@")
              if (parsedDomain != this.userName) {
                val oldUser = this.userName!!
                // userName is a delegated property, so this assignment resets the connection
                // before the third attempt, which then logs in with the local part only. Restoring
                // it on failure resets it again.
                this.userName = oldUser.substringBefore("@")
                try {
                  logger.info("Second connection attempt failed, setting service parsed from username")
                  tryConnection(myHost, port, parsedDomain)
                } catch (e: Throwable) {
                  this.userName = oldUser
                  throw RuntimeException(e)
                }
              }
            }
            // Without a user name that has a domain part there is no third attempt to recover.
            if (privateConnection?.isAuthenticated != true) throw RuntimeException(e1)
          }
        }
      }
    } catch (e: XMPPException) {
      throw RuntimeException(e)
    }
    val pingIntervalProperty = "jetbrains.youtrack.jabber.pingInterval"
    // A positive value of this system property sets the ping interval on every call; zero or unset
    // leaves the interval as it is.
    val pingInterval = Integer.getInteger(pingIntervalProperty, 0)
    if (pingInterval > 0) {
      PingManager.getInstanceFor(privateConnection).pingInterval = pingInterval
    }

    return privateConnection
  }

  fun resetConnection() {
    disconnect()
  }

  private fun login() {
    // A blank resourceName gets a random UUID resource, so each login of that kind uses a fresh
    // resource.
    if (resourceName.isNullOrBlank()) {
      privateConnection!!.login(userName, password, Resourcepart.from(UUID.randomUUID().toString()))
    } else {
      privateConnection!!.login(userName, password, Resourcepart.from(resourceName))
    }
  }

  /**
   * Clears the cached connection even if disconnecting throws, so the next getConnection rebuilds
   * it.
   */
  private fun disconnect() {
    privateConnection?.run {
      try {
        disconnect()
      } catch (e: Exception) {
        // the connection is dropped anyway
      } finally {
        privateConnection = null
      }
    }
  }

  /**
   * Returns the first resolved address, or null for a null host or when resolution fails; failures
   * are only logged.
   */
  private fun tryToResolveHostAddress(hostName: String?): InetAddress? = try {
    hostName?.run {
      InetAddress.getAllByName(hostName)?.firstOrNull()
    }
  } catch (e: Exception) {
    logger.warn(e) { "Failed a manual resolution of host: $hostName" }
    null
  }

  private fun tryConnection(hostName: String?, port: Int, serviceName: String?) {
    val configBuilder = XMPPTCPConnectionConfiguration.builder()

    val hostAddress = tryToResolveHostAddress(hostName)
    // For an IP literal the resolved text equals the input, so no host name is set and only the
    // address is used.
    val hostNameIsIp = hostAddress?.hostAddress == hostName && hostName != null
    if (!hostNameIsIp) {
      configBuilder.setHost(hostName)
    }
    if (hostAddress != null) {
      configBuilder.setHostAddress(hostAddress)
    }
    configBuilder.setPort(port)
    // serviceName becomes the XMPP domain, which may differ from the host the socket connects to.
    configBuilder.setXmppDomain(JidCreate.domainBareFrom(serviceName))

    // TLS is used when the server offers it; otherwise the stream stays unencrypted.
    configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)

    configBuilder.setConnectTimeout(SOCKET_CONNECTION_TIMEOUT.toInt())

    // Legacy mode takes precedence over any configured sslContext.
    if (legacySSLSupport) {
      // legacy mode uses a TLSv1.2 context with the platform's default trust managers
      configBuilder.setCustomSSLContext(createDummySSLContext())
    } else if (sslContext != null) {
      configBuilder.setCustomSSLContext(sslContext)
    }
    configBuilder.setHostnameVerifier(
      object : HostnameVerifier {
        override fun verify(domain: String?, session: SSLSession?): Boolean {
          // Accepts the name being verified only if it equals, ignoring case, the host name or the
          // service name used for this attempt.
          val result = hostName.equals(domain, true) || serviceName.equals(domain, true)
          if (!result) {
            logger.error("Unverified jabber service " + domain + ". Host and service names are: " + hostName + ", " + serviceName)
          }
          return result
        }
      })
    privateConnection = XMPPTCPConnection(configBuilder.build())
    // The reply timeout uses the same 30 seconds as the connect timeout.
    privateConnection!!.replyTimeout = SOCKET_CONNECTION_TIMEOUT
    privateConnection!!.connect()
    if (privateConnection!!.isConnected) {
      // On a login failure the connection is rebuilt from the same builder and login is tried once
      // more; a second failure propagates to getConnection.
      try {
        login()
        logger.info("Logged in successfully with hostName=" + hostName + " and serviceName=" + serviceName)
      } catch (e: Exception) {
        logger.error("Error on SASL authentication ")
        disconnect()
        configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
        privateConnection = XMPPTCPConnection(configBuilder.build())
        privateConnection!!.connect()
        login()
      }
    }
  }

  fun setTaskExecutor(taskExecutor: TaskExecutor) {
    this.taskExecutor = taskExecutor
  }

  /**
   * Dispatches one task per user id, in array order.
   */
  fun send(userIds: Array<String>, message: String) {
    for (userId in userIds) {
      send(userId, message)
    }
  }

  fun send(userIds: Array<String>, message: String, listener: MessageSendListener) {
    for (userId in userIds) {
      send(userId, message, listener)
    }
  }

  fun send(userId: String, message: String) {
    send(userId, message, JabberSendListenerAdapter())
  }

  override fun send(userId: String, message: String, listener: MessageSendListener) {
    // Captures the caller's web-local bean container without creating one and hands it to the
    // SendTask, which runs on the notifications executor.
    val beanContainer = WebLocalScope.getContainerDontCreate()
    taskExecutor.execute(SendTask(this, beanContainer, userId, message, listener))
  }

  internal fun isSendersAccount(userId: String): Boolean {
    // True if userId equals userName ignoring case, or, when userName has no "@", equals
    // userName@service. For userName "bot" and service "host", "BOT@host" matches. userName is
    // expected to be set.
    if (userId.equals(userName, true) ||
      (!userName!!.contains("@")) && (!service.isNullOrBlank()) && (userId.equals("${userName!!}@${service}", true))
    ) {
      return true
    }
    return false
  }

  internal fun reRequestAuth(userId: String) {
    val key = userId.toLowerCase()
    val entryCreationTime: Long? = rosterEntryRegistrationTime[key]
    // Sends a subscribe presence at most once a minute per user: a request sent 30000 ms ago
    // blocks a new one, while one sent 60001 ms ago allows it. The timestamp is stored before
    // sending, so a failed send still counts.
    if (entryCreationTime == null ||
      System.currentTimeMillis() - entryCreationTime > REQUEST_AUTH_TIMEOUT
    ) {
      logger.info("Resending auth request to user " + userId)
      rosterEntryRegistrationTime[userId.toLowerCase()] = System.currentTimeMillis()
      val presencePacket = Presence(Presence.Type.subscribe)
      presencePacket.to = JidCreate.entityBareFrom(userId)
      getConnection()!!.sendStanza(presencePacket)
    }
  }

  fun setHost(host: String?) {
    // Only a real change updates host and service and resets, so setting the same host again keeps
    // the current connection and any service assigned directly.
    if (host != myHost) {
      myHost = host
      service = host
      if ("talk.google.com".equals(service, true)) {
        service = "gmail.com"
      }
      resetConnection()
    }
  }

  fun stop() {
    try {
      // Shuts down without a graceful disconnect and leaves privateConnection set; errors are only
      // logged.
      privateConnection?.instantShutdown()
    } catch (t: Throwable) {
      logger.warn("Problems shutting down jabber connection")
    }
  }

  fun connect() {
    // Opens the connection eagerly and throws whatever getConnection throws.
    getConnection()
  }

  /**
   * Backs the settings whose change must force a reconnect; equal values leave the connection
   * untouched.
   */
  private fun <T> resetConnectionDelegate(initialValue: T): ObservableProperty<T> =
    object : ObservableProperty<T>(initialValue) {
      override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (oldValue != newValue) {
          resetConnection()
        }
      }
    }

  private fun <T> nullableResetConnectionDelegate(initialValue: T? = null): ObservableProperty<T?> =
    object : ObservableProperty<T?>(initialValue) {
      override fun afterChange(property: KProperty<*>, oldValue: T?, newValue: T?) {
        if (oldValue != newValue) {
          resetConnection()
        }
      }
    }


  private fun createDummySSLContext(): SSLContext {
    val instance = SSLContext.getInstance("TLSv1.2")
    instance.init(null, null, SecureRandom())
    return instance
  }

  companion object : KLogging() {
    /**
     * Runs when the companion is initialized, before any connection is built, so these Smack-wide
     * settings apply to every connection in the process.
     */
    init {
      SmackConfiguration.setDefaultParsingExceptionCallback(DefaultParsingExceptionCallback)
      // make smack avoid JavaxResolver
      SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smack.util.dns.javax.JavaxResolver")
    }

    /**
     * 30000 ms, used as both the connect timeout and the reply timeout.
     */
    private val SOCKET_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(30L)
    /**
     * 60000 ms between subscription re-requests for one user.
     */
    private val REQUEST_AUTH_TIMEOUT = TimeUnit.MINUTES.toMillis(1)
  }
}
