// Stand-in for the host application's event sources (jetbrains.youtrack.event.source): events cut to what the logged-in user may read.
package jetbrains.youtrack.event.source

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * Nothing when [container] is not readable; otherwise the events whose changed entity still exists and is readable.
 */
fun Sequence<Event>.filterAccessible(container: XdEntity): Sequence<Event> =
    if (!container.isAccessible(Operation.READ)) emptySequence()
    else filter { !it.target.isRemoved && (it.target == container.entity || it.target.toXd<XdEntity>().isAccessible(Operation.READ)) }
