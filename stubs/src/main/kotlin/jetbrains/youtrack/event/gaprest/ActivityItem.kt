// Stand-in for the host application's activity REST entity (jetbrains.youtrack.event.gaprest): one event shown as an activity.
package jetbrains.youtrack.event.gaprest

import jetbrains.youtrack.api.events.Event

open class ActivityItem(val event: Event)
