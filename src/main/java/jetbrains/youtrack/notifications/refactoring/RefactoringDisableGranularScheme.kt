/*
 * Sets useDeprecatedNotificationScheme to false on the notification management record, but only
 * while the bean named enableGranularSchemeFeatureFlag reports its feature as disabled; apply
 * itself checks nothing.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringDisableGranularScheme : XdRefactoring() {
    override fun apply() {
        XdNotificationManagement.get().useDeprecatedNotificationScheme = false
    }

    override fun shouldApply(): Boolean {
        val featureFlagBeanName = "enableGranularSchemeFeatureFlag"
        return !(ServiceLocator.getBean(featureFlagBeanName) as FeatureFlag).isEnabled
    }

}
