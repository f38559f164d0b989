package jetbrains.youtrack.notifications

import mu.KLogging

/**
 * Knows whether the application runs in read-only mode, in which jobs that would write to the
 * database or send anything are skipped. The mode starts from the system property
 * "jetbrains.youtrack.readOnly" and can be switched while running.
 */
object ReadOnlyModeAware : KLogging() {
    private const val READ_ONLY_KEY = "jetbrains.youtrack.readOnly"

    @Volatile
    var isReadOnly: Boolean = java.lang.Boolean.getBoolean(READ_ONLY_KEY)
        set(value) {
            if (field != value) {
                logger.info { "Read only mode ${if (value) "activated" else "deactivated"}" }
            }
            field = value
        }

    fun shouldSkipJob(): Boolean = isReadOnly
}
