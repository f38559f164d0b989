package jetbrains.youtrack.notifications

import jetbrains.youtrack.api.l10n.localizer

/**
 * Texts of this module that reach users; the texts are in the "messages" bundle and are read in
 * the current user's locale.
 */
object Localization {
    fun issueCreatedAt(date: String): String = localizer.localizedMsg("Localization.issue_created_at", date)

    fun cannotLoadEmptyTemplate(): String = localizer.localizedMsg("Localization.cannot_load_empty_template")

    fun cannotLoadDefaultNotificationTemplate(name: String): String =
        localizer.localizedMsg("Localization.cannot_load_default_notification_template", name)
}
