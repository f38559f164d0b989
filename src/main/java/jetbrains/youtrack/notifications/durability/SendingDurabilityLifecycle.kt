/*
 * Binds the generic durability lifecycle to sending. It supplies the XdSendingDurability record,
 * the job processor qualified as sendingDurabilityJobProcessor, and the configuration keys and
 * defaults for disabling, timeout and start delay. applyReset reads configuration parameters to
 * overwrite the two last-sent markers. When the reset key is set to true, it also resets the
 * durability record.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.persistence.XdDurability
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@LocalScoped
class SendingDurabilityLifecycle : DurabilityLifecycle() {

    @Autowired
    @Qualifier("sendingDurabilityJobProcessor")
    override lateinit var durabilityJobProcessor: DurabilityJobProcessor

    /**
     * Looked up again on every access rather than held in a field.
     */
    override val durability: XdDurability
        get() = XdSendingDurability.get()

    override val disableKey = DISABLE_KEY

    override val timeoutKey = TIMEOUT_KEY

    override val defaultTimeout = DEFAULT_TIMEOUT

    override val startDelayKey = START_DELAY_KEY

    override val defaultStartDelay = DEFAULT_START_DELAY

    override fun applyReset() {
        // The marker is overwritten only when the parameter is present. A value that is not
        // numeric makes toLong throw.
        ConfigurationParameter.getParameter(EPOCH_USER_KEY)?.toLong()?.let { value ->
            transactional {
                with(XdSendingDurability.get()) {
                    logger.info {
                        "[$title] last sent UserNotification id changed: $lastSentUserNotificationId -> $value"
                    }
                    lastSentUserNotificationId = value
                }
            }
        }
        // This override runs in its own transaction, independent of the user notification key.
        ConfigurationParameter.getParameter(EPOCH_OPEN_KEY)?.toLong()?.let { value ->
            transactional {
                with(XdSendingDurability.get()) {
                    logger.info {
                        "[$title] last sent OpenNotification id changed: $lastSentOpenNotificationId -> $value"
                    }
                    lastSentOpenNotificationId = value
                }
            }
        }

        // The parameter must equal the exact string "true"; any other value, including an absent
        // one, leaves forceReset false.
        val forceReset = true.toString() == ConfigurationParameter.getParameter(RESET_KEY)
        // The reason text becomes null when nothing was appended, so reset runs only when at least
        // one condition added a reason.
        val reason = buildString {
            if (forceReset) {
                append("applying key $RESET_KEY; ")
            }
        }.takeIf { it.isNotEmpty() }
        reason?.let {
            transactional {
                // The collected reason text is passed into reset.
                durability.reset(it)
            }
        }
    }

    companion object : KLogging() {
        private const val DISABLE_KEY = "jetbrains.youtrack.notification.sending.disable"
        private const val RESET_KEY = "jetbrains.youtrack.notification.sending.reset"
        private const val EPOCH_USER_KEY = "jetbrains.youtrack.notification.sending.lastSentUserNotificationId"
        private const val EPOCH_OPEN_KEY = "jetbrains.youtrack.notification.sending.lastSentOpenNotificationId"
        private const val TIMEOUT_KEY = "jetbrains.youtrack.notification.sending.timeout"
        private const val DEFAULT_TIMEOUT = 90_000L
        private const val START_DELAY_KEY = "jetbrains.youtrack.notification.sending.startDelay"
        private const val DEFAULT_START_DELAY = 70_000L
    }
}
