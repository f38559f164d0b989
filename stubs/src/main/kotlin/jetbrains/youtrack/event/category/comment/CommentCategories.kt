// Stand-in for the host application's comment event category (jetbrains.youtrack.event.category.comment): comments added and their text changed.
package jetbrains.youtrack.event.category.comment

import jetbrains.youtrack.api.events.EventCategory

val commentTextCategory = EventCategory("commentTextCategory")
