package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.core.persistent.user.XdUser
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Followed from the unsubscribe link of a notification email: the user gets no more notification
 * emails. Other channels stay as they are.
 */
fun unsubscribeAction(user: XdUser) {
    userProfileService.getNotificationsProfile(user).isEmailNotificationsEnabled = false
    logger.info { "User ${user.login} unsubscribed from notification emails" }
}
