/*
 * Maps link-change events to notifications by resolving the event's member name to a link
 * direction through the shared link associations cache. Both createAdapter and getPositiveMask
 * repeat that lookup. An event whose member name is not a known direction gets neither an adapter
 * nor a mask. A known one gets a LinksEventAdapter named by the direction's role and the
 * issue-update mask.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.Link_Direction
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class LinksEventNotificationMapper: EventNotificationMapper {

    @Autowired
    @Qualifier("linksCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        val linkDirection = getLinkDirection(event)
        return if (linkDirection != null) LinksEventAdapter(event, getRoleName(linkDirection)) else null
    }

    // The event's member name is looked up among the link directions of both sides
    private fun getLinkDirection(event: Event): Link_Direction? {
        // The cache result is cast to a map keyed by member name, which makes the cast unchecked;
        // a null map makes the lookup return null.
        @Suppress("UNCHECKED_CAST")
        val associations = linkAssociationsCache.getAssociations(LinkDirection.BOTH) as Map<String, Link_Direction>?
        return associations?.get(event.memberName)
    }

    private fun getRoleName(direction: Link_Direction): String {
        // The direction's outward flag picks which role name of the prototype is used, so the two
        // sides of one link type can be named differently.
        return direction.linkPrototype().toXd<XdIssueLinkPrototype>().getRoleName(direction.outward())
    }

    override fun getPositiveMask(event: Event): Int? {
        return if (getLinkDirection(event) == null) null else RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
    }
}
