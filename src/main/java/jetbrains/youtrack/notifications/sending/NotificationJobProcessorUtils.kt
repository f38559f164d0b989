package jetbrains.youtrack.notifications.sending

import mu.KLogging

/**
 * Settings of the notification job processor, read from system properties.
 */
object NotificationJobProcessorUtils : KLogging() {
    private const val SAFE_MODE_KEY = "jetbrains.youtrack.notifications.safeMode"
    private const val TIME_TO_WAIT_KEY = "jetbrains.youtrack.notifications.timeToWait"
    private const val DEFAULT_TIME_TO_WAIT = 10_000L

    /**
     * In safe mode (the default) a failing notification job is logged and dropped; otherwise the
     * failure reaches the processor's exception handler.
     */
    val safeMode: Boolean
        get() = System.getProperty(SAFE_MODE_KEY)?.toBoolean() ?: true

    /**
     * How long, in milliseconds, stopping waits for queued notification jobs to be sent.
     */
    @Volatile
    var timeToWait: Long = DEFAULT_TIME_TO_WAIT
        private set

    fun initTimeToWait() {
        timeToWait = System.getProperty(TIME_TO_WAIT_KEY)?.toLongOrNull()?.takeIf { it >= 0 } ?: DEFAULT_TIME_TO_WAIT
        logger.info { "Notification jobs are waited for $timeToWait ms on stop" }
    }
}
