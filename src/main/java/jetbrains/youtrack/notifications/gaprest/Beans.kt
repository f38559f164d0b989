/*
 * Top-level properties that fetch notification components from the service locator by bean name
 * each time they are read, so callers reach the registered instances without injection.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.controller.NotificationTemplatePreviewRenderer
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager
import jetbrains.youtrack.notifications.main.NotificationPool

/**
 * Each getter casts the bean it finds. A bean registered under that name with a different type
 * fails with ClassCastException where the property is used, not at startup.
 */
val notificationTemplateManager : UserDefinedTemplateManager
    get() = ServiceLocator.getBean("userTemplateManager") as UserDefinedTemplateManager

val notificationPool : NotificationPool
    get() = ServiceLocator.getBean("notificationPool") as NotificationPool

val previewTemplateRenderer : NotificationTemplatePreviewRenderer
    get() = ServiceLocator.getBean("previewTemplateRenderer") as NotificationTemplatePreviewRenderer

val templateRenderer : NotificationTemplateRenderer
    get() = ServiceLocator.getBean("templateRenderer") as NotificationTemplateRenderer
