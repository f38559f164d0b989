/*
 * Fetches the bean named analyzedIssueEventsCache from the service locator and casts it to
 * AnalyzedEventsCache, so a bean of another type fails with a cast exception.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getAnalyzedIssueEventsCache(): AnalyzedEventsCache =
        ServiceLocator.getBean("analyzedIssueEventsCache") as AnalyzedEventsCache
