/*
 * This Spring service gathers every NotificationFilter bean into one list.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.notifications.NotificationFilter

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class NotificationFilters {
  /**
   * If there are no NotificationFilter beans, nothing is injected, and reading the lateinit field
   * then throws.
   */
  @Autowired(required = false)
  internal lateinit var filters: List<NotificationFilter>
}
