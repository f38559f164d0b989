// Stand-in for the host application's event texts (jetbrains.youtrack.event): messages formatted by the localizer.
package jetbrains.youtrack.event

import jetbrains.youtrack.api.l10n.localizer

object Localization {
    fun issueCreatedAt(date: String): String = localizer.localizedMsg("Localization.issue_created_at", date)
}
