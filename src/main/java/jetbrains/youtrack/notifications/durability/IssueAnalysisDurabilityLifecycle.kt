/*
 * Configures the issue analysis durability. It supplies the notification durability record, the
 * processor bean qualified as issueAnalysisDurabilityJobProcessor, and the keys and defaults the
 * base lifecycle reads (a 10000 ms start delay and a 90000 ms timeout). On reset, it clears the
 * durability inside a transaction when the reset key is exactly true or when event recovery
 * reports it recovered. The reason recorded with the reset names whichever conditions held.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.event.refactoring.reusable.EventRecoveryInit
import jetbrains.youtrack.notifications.persistence.XdDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@LocalScoped
class IssueAnalysisDurabilityLifecycle : DurabilityLifecycle() {

    @Autowired
    @Qualifier("issueAnalysisDurabilityJobProcessor")
    override lateinit var durabilityJobProcessor : DurabilityJobProcessor

    @Autowired
    lateinit var eventRecoveryInit : EventRecoveryInit

    /**
     * Looked up again on every access rather than stored.
     */
    override val durability: XdDurability get() = XdNotificationDurability.get()

    companion object {
        private const val OBSOLETE_FORCE_RESET_KEY = "jetbrains.youtrack.durability.forceReset"
        private const val RESET_KEY = "jetbrains.youtrack.notification.analysis.reset"

        private const val DISABLE_KEY = "jetbrains.youtrack.notification.analysis.disable"

        private const val TIMEOUT_KEY = "jetbrains.youtrack.notification.analysis.timeout"
        private const val DEFAULT_TIMEOUT = 90000L

        private const val START_DELAY_KEY = "jetbrains.youtrack.notification.analysis.startDelay"
        private const val DEFAULT_START_DELAY = 10000L
    }

    override val disableKey = DISABLE_KEY

    override val timeoutKey = TIMEOUT_KEY

    override val defaultTimeout = DEFAULT_TIMEOUT

    override val startDelayKey = START_DELAY_KEY

    override val defaultStartDelay = DEFAULT_START_DELAY

    override fun applyReset() {
        // The obsolete key is read only when the new key is absent; a new key with any value hides
        // it.
        val forceResetParam = ConfigurationParameter.getParameter(RESET_KEY)
                ?: ConfigurationParameter.getParameter(OBSOLETE_FORCE_RESET_KEY)
        // Unlike the base isTrueParameter, this comparison is case-sensitive, so TRUE does not
        // force a reset.
        val forceReset = true.toString() == forceResetParam
        val wasRecovered = eventRecoveryInit.wasRecovered
        // Example: both conditions give "applying key …reset; events refactoring; ", while neither
        // gives an empty string, which takeIf turns into null so that no reset happens.
        val reason = buildString {
            if (forceReset) append("applying key $RESET_KEY; ")
            if (wasRecovered) append("events refactoring; ")
        }.takeIf(String::isNotEmpty)
        if (reason != null) {
            transactional { durability.reset(reason) }
        }
    }
}
