/*
 * Adapter for an issue-creation event that carries no values. Its old, new, added and removed
 * values are all null, and both presentation lists are empty. Its only content is a localized line
 * giving when the issue was created, printed with the humanDateTime formatter in the current
 * user's time zone and locale.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.Localization
import kotlinx.dnq.toXd
import org.joda.time.DateTime

class IssueCreatedEventAdapter(event: Event) : AbstractEventNotificationAdapter<Long?>(event) {

    override fun getName(): String {
        return "created"
    }

    override fun isMultiValue() = false

    override fun getOldValue(): Long? {
        return null
    }

    override fun getNewValue(): Long? {
        return null
    }

    override fun getPresentation(): String {
        val issue = event.target.toXd<XdIssue>()
        val formatter = DateFormats.getFormatter("humanDateTime")
        // The zone changes only how the stored creation instant is printed, not the moment itself.
        val dateTime = DateTime(issue.created, currentUser.generalProfile.timeZone)
        // The locale goes on the formatter right before printing, so month and day names follow
        // the current user's profile.
        return Localization.issueCreatedAt(formatter.withLocale(currentUser.generalProfile.locale).print(dateTime))
    }

    override fun getRemovedValues(): Iterable<Long?>? {
        return null
    }

    override fun getAddedValues(): Iterable<Long?>? {
        return null
    }

    override fun getRemovedPresentation(): List<NamedValue<*>> {
        return emptyList()
    }

    override fun getAddedPresentation(): List<NamedValue<*>> {
        return emptyList()
    }
}
