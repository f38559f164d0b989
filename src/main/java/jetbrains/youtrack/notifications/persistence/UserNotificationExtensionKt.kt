/*
 * Resolves the extension for a notification or a container type, and falls back to the issue
 * extension when nothing matches.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator

private val userNotificationExtensions: UserNotificationExtensionPool
  get() = ServiceLocator.getBean("userNotificationExtensionPool") as UserNotificationExtensionPool

/**
 * Checks extensions in injection order and returns the first one that is applicable.
 */
fun findUserNotificationExtension(notification: XdUserNotification) =
  userNotificationExtensions.extensions.firstOrNull { it.isApplicable(notification) } ?: issueNotificationExtension

/**
 * Both a null type and an unknown type give the issue extension.
 */
fun findUserNotificationExtension(containerEntityType: String?) = containerEntityType?.let {
  userNotificationExtensions.byType[containerEntityType]
} ?: issueNotificationExtension
