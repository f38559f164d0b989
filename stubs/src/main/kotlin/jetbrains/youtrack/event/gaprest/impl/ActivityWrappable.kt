// Stand-in for the host application's activity source (jetbrains.youtrack.event.gaprest.impl): a REST entity that lists events as activities.
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.ActivityItem

interface ActivityWrappable {
    fun getActivities(): List<ActivityItem>

    /**
     * The event as its category shows it.
     */
    fun toActivityEvent(event: Event): Event = event.category.createProxyEvent(event)

    fun wrapEvent(event: Event): ActivityItem = ActivityItem(event)
}
