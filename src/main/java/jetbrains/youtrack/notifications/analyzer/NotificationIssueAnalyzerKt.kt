/*
 * Each read looks up the notificationIssueAnalyzer bean by name from the service locator.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator

val notificationIssueAnalyzer: NotificationIssueAnalyzer
    get() = ServiceLocator.getBean("notificationIssueAnalyzer") as NotificationIssueAnalyzer
