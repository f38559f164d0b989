/*
 * Sends one prebuilt email stored in an XdOpenNotification. Subject and HTML body come from the
 * notification data, while addresses, sender and custom headers come from the stored entity. The
 * plain-text part is derived from the HTML. Outcome is reported through a listener that logs and
 * counts recipients, and sendNotification returns true whenever building and sending do not throw.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdOpenNotification

import mu.KLogging

class OpenEmailNotificationJob(
  private val notification: XdOpenNotification,
  private val data: NotificationData
) : NotificationJob(notification.entity) {

  /**
   * Lazy values are computed on first use and reused. Null stored headers become an empty map.
   */
  override val contentInfo by lazy { notification.debugInfo }
  private val emailHeaders by lazy { notification.decompressedHeaders ?: emptyMap() }
  /**
   * Log lines show these fixed markers instead of a real recipient and channel.
   */
  override val recipientInfo: String
    get() = UNKNOWN_RECIPIENT
  override val channelId: String
    get() = OPEN_EMAIL_SUFFIX

  override fun sendNotification(): Boolean {

    // On success the listener logs and adds the recipient count to the email statistics; on
    // failure it only logs.
    val listener = mailSendListenerFactory.createContainerAwareListener({ recipients, _ ->
      logSuccess()
      statisticsService.incForInstance(StatisticsFeatureDescription("notification", "email"), recipients.size)
    }, { e ->
      logFailure(e)
    })

    // A missing subject or body throws, which execute then logs or rethrows depending on safe
    // mode.
    val subject = data[subjectNotificationProperty] ?: throw IllegalArgumentException("Empty subject")
    val htmlBody = data[htmlBodyNotificationProperty] ?: throw IllegalArgumentException("Empty body")
    val body = plainTextUtil.toPlainText(htmlBody)
    val fromEmail = notification.fromEmail
    val fromPersonal = notification.fromPersonal
    // Lists are split on commas and blank entries dropped, but entries are not trimmed: "a@x, b@x"
    // yields "a@x" and " b@x". Null ccEmails adds no Cc.
    val toEmails = notification.toEmails.split(",").filter { it.isNotBlank() }
    val ccEmails = notification.ccEmails?.split(",")?.filter { it.isNotBlank() }

    MailMessageBuilder(listener).apply {
      service = mailingService
      toEmails.forEach { addTo(it, null) }
      setFrom(fromEmail, fromPersonal)
      setSubject(subject)
      setText(body, htmlBody)
      addCustomHeaders(emailHeaders)
      ccEmails?.forEach { addCc(it, null) }
      send()
    }
    return true
  }

  companion object : KLogging() {
    private const val OPEN_EMAIL_SUFFIX = "OEM"
    private const val UNKNOWN_RECIPIENT = "?"
  }

}
