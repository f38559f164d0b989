/*
 * Base class for notification headers that keeps the alias passed in at construction.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationHeader

abstract class NotificationHeaderImpl(override val alias: String) : NotificationHeader
