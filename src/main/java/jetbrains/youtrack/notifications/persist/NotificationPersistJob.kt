package jetbrains.youtrack.notifications.persist

/**
 * Stores one notification; created by the analysis or by direct requests and run in a transaction.
 */
interface NotificationPersistJob {
    /**
     * What is stored for whom, for log lines.
     */
    val contentInfo: String

    /**
     * Why it is stored, for log lines.
     */
    val reasonInfo: String

    /**
     * Returns the id of the stored notification, or null when nothing was stored.
     */
    fun persist(): String?
}
