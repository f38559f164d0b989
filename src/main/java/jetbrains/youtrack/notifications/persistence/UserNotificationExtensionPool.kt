/*
 * Collects every UserNotificationExtension bean and indexes them by container type.
 */
package jetbrains.youtrack.notifications.persistence

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("userNotificationExtensionPool")
class UserNotificationExtensionPool {

  @Autowired
  internal lateinit var extensions: List<UserNotificationExtension>

  /**
   * Built lazily on first use, after injection. If two extensions share a type, associateBy keeps
   * the last one.
   */
  internal val byType by lazy { extensions.associateBy { it.containerEntityType } }
}
