/*
 * Shared behaviour for change adapters: checking whether any event falls in a category, and
 * rendering the change's end time as a localized, human-readable string.
 */
package jetbrains.youtrack.notifications.data.change

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.persistent.user.XdUser

abstract class AbstractChangeAdapter : NotificationChangeAdapter {

    override fun hasEvent(categoryName: String): Boolean {
        return events.any { it.event.category.name == categoryName }
    }

    override fun getWhen(): String {
        // Formats in the time zone of the currently logged-in user, not of a user passed in by the
        // caller.
        return formatTime(endTimestamp, xdLoggedInUser)
    }

    fun formatTime(timestamp: Long, xdUser: XdUser): String {
        // The timestamp is shifted into the time zone from the user's general profile, then
        // printed with the humanDateTime format in the localizer's locale.
        val dateTime = DateTimeOperations.convert(timestamp, userProfileService.getGeneralUserProfile(xdUser).timeZone)
        return DateTimeOperations.print(dateTime, DateFormats.getFormatter("humanDateTime"), localizer.locale)
    }
}
