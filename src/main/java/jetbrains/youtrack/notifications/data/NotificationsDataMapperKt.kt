/*
 * Each read looks up the notificationsDataMapper bean by name from the service locator.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.springframework.configuration.runtime.ServiceLocator

val notificationsDataMapper: NotificationsDataMapper
    get() = ServiceLocator.getBean("notificationsDataMapper") as NotificationsDataMapper
