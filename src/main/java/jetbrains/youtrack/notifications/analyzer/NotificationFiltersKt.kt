/*
 * Exposes the Spring-collected filter list as a top-level property, looking up the
 * notificationFilters bean on each read instead of holding it.
 */
@file:JvmName("NotificationFiltersKt")

package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationFilter

val notificationFilters: List<NotificationFilter>
  get() {
    val bean: NotificationFilters = ServiceLocator.getBean("notificationFilters") as NotificationFilters
    return bean.filters
  }
