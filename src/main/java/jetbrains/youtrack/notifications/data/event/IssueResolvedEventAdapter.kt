package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.dates.DateFormats
import org.joda.time.DateTime

/**
 * The resolved time set on the issue, shown in the current user's time zone and locale; an
 * unresolved side shows empty.
 */
class IssueResolvedEventAdapter(event: Event) : PropertyEventAdapter(event, TITLE) {

    companion object {
        private const val TITLE = "resolved"
    }

    override fun getPropertyValue(value: Any?): String? = (value as? Long)?.let {
        val formatter = DateFormats.getFormatter("humanDateTime")
        val dateTime = DateTime(it, currentUser.generalProfile.timeZone)
        formatter.withLocale(currentUser.generalProfile.locale).print(dateTime)
    }
}
