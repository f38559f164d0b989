/*
 * Sets whether REST notifications are enabled from the ENABLE_NOTIFICATION_REST configuration
 * parameter, and defaults to true when that parameter is absent.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringTurnOnNotificationRest : XdRefactoring() {
    override fun apply() {
        val wasEnabled = getWasEnabledByKey()
        if (wasEnabled != null) {
            xdNotificationsConfig.enableRestNotifications = wasEnabled
        } else {
            xdNotificationsConfig.enableRestNotifications = true
        }
        markApplied()
    }

    /**
     * Runs again whenever the parameter is present, even after being applied; otherwise it runs
     * only while isRefactoringApplied(name) is false.
     */
    override fun shouldApply(): Boolean = getWasEnabledByKey() != null || !isRefactoringApplied(name)

    /**
     * Reads only the first key; toBoolean yields true just for "true" in any case, so every other
     * value gives false.
     */
    private fun getWasEnabledByKey(): Boolean? =
        ConfigurationParameter.getParameter(ConfigurationParameter.ENABLE_NOTIFICATION_REST.key.get(0))?.toBoolean()
}
