/*
 * Sets whether persistent notifications are enabled from the ENABLE_PERSISTENT_NOTIFICATIONS
 * configuration parameter, falling back to true when the parameter is missing, and then marks the
 * refactoring applied.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringTurnOnPersistentNotifications : XdRefactoring() {
    override fun apply() {
        val wasEnabled = getWasEnabledByKey()
        if (wasEnabled != null) {
            xdNotificationsConfig.enablePersistentNotifications = wasEnabled
        } else {
            xdNotificationsConfig.enablePersistentNotifications = true
        }
        markApplied()
    }

    /**
     * A present parameter makes this run on every check; without the parameter, it runs only if
     * isRefactoringApplied(name) is false.
     */
    override fun shouldApply(): Boolean = getWasEnabledByKey() != null || !isRefactoringApplied(name)

    /**
     * Null when the parameter under its first key is missing; any value other than "true",
     * ignoring case, becomes false.
     */
    private fun getWasEnabledByKey(): Boolean? =
        ConfigurationParameter.getParameter(ConfigurationParameter.ENABLE_PERSISTENT_NOTIFICATIONS.key.get(0))
            ?.toBoolean()

}
