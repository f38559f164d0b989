/*
 * Registers the notification refactorings as one Spring bean: durability link cleanup, the
 * persistent and REST notification switches, and setting useDeprecatedNotificationScheme to false
 * when a feature flag is off.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.refactoring.XdRefactoring
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class NotificationsRefactoringsList {
    @Bean
    fun getNotificationsRefactorings(): RefactoringList {
        return RefactoringList().apply {
            refactorings = listOf<XdRefactoring>(
                RefactoringCleanupLinksInDurability(),
                RefactoringTurnOnPersistentNotifications(),
                RefactoringTurnOnNotificationRest(),
                RefactoringDisableGranularScheme()
            )
        }
    }
}
