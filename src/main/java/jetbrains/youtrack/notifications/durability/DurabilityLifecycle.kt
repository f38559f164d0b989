/*
 * Application lifecycle hook that configures and launches a durability job processor. start first
 * touches the durability object, then reads the start delay and timeout from configuration
 * parameters. It stops the processor if the global notification disable key or the subclass's own
 * disable key is true, and lets the subclass apply a reset. Only after all of this does it queue
 * the first job. Any throwable in these steps is logged, and the remaining steps are skipped.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.notifications.persistence.XdDurability
import mu.KLogging

abstract class DurabilityLifecycle : AppLifecycleListenerAdapter() {
    companion object : KLogging()

    val title get() = durability.title

    abstract val durability: XdDurability

    abstract val durabilityJobProcessor: DurabilityJobProcessor

    abstract val disableKey: String

    open fun start() {
        try {
            initDurability()
            applyStartDelay()
            applyTimeout()
            applyDisable()
            applyReset()
            // Runs even after a disable key stopped the processor; queueFirst then only logs that
            // no job was scheduled.
            durabilityJobProcessor.queueFirst()
        } catch (e: Throwable) {
            logger.error(e) { "$title restart failed" }
        }
    }

    open fun stop() {
        logger.debug { "$title was stopped" }
    }

    private fun initDurability() {
        // Reading the property is the entire step, so the durability getter runs before the
        // processor is configured.
        durability
    }

    abstract val startDelayKey: String

    abstract val defaultStartDelay: Long

    private fun applyStartDelay() {
        // A value such as abc fails toLongOrNull and falls back to the default, just like a
        // missing key.
        val startDelay = ConfigurationParameter.getParameter(startDelayKey)?.toLongOrNull() ?: defaultStartDelay
        durabilityJobProcessor.startDelay = startDelay
    }

    abstract val timeoutKey: String

    abstract val defaultTimeout: Long

    private fun applyTimeout() {
        val timeout = ConfigurationParameter.getParameter(timeoutKey)?.toLongOrNull() ?: defaultTimeout
        durabilityJobProcessor.timeout = timeout
    }

    private fun applyDisable() {
        applyNotificationDisableKey()
        applyDisableKey()
    }

    private fun applyNotificationDisableKey() {
        val notificationDisableKey = ConfigurationParameter.DISABLE_NOTIFICATIONS.key[0]
        if (isTrueParameter(notificationDisableKey)) {
            durabilityJobProcessor.stopDurability("$notificationDisableKey=true")
        }
    }

    protected open fun applyDisableKey() {
        if (isTrueParameter(disableKey)) {
            durabilityJobProcessor.stopDurability("$disableKey=true")
        }
    }

    abstract fun applyReset()

    private fun isTrueParameter(option: String): Boolean {
        val value = ConfigurationParameter.getParameter(option)
        // Only text equal to true, ignoring case, counts; null or any other value means false.
        return value != null && value.toBoolean()
    }
}
