/*
 * Exposes notification-analysis progress over JMX as read-only attributes and three operations.
 * The attributes read the XdNotificationDurability entity, the XdRealEvent table and every
 * injected AnalyzedEventsCache, each computed through LocalScopedDelegate. The operations wrap
 * their work in transactionalInScope. reset and releaseLockedEvents hand durability a fixed reason
 * string, while showLockedEvents turns the cached ids back into events and prints them.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.event.rollback.getDeltaDescriptions
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import jetbrains.youtrack.notifications.persistence.NO_ENTITIES_ID
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.persistent.tryFindById

import kotlinx.dnq.query.lastOrNull

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedOperationParameter
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource(description = "Diagnostic tool for notification analysis durability")
@Component("NotificationAnalysisDurabilityAudit")
class NotificationAnalysisDurabilityAudit :
  ContainerAware {

  /**
   * Holds every AnalyzedEventsCache bean; with an empty list, eventsInAnalysis is empty and
   * showLockedEvents returns an empty string.
   */
  @Autowired
  lateinit var analyzedEventsCache: List<AnalyzedEventsCache>

  /**
   * Calls get() on every access instead of storing the result.
   */
  private val durability: XdNotificationDurability
    get() = XdNotificationDurability.get()

  @get:ManagedAttribute(description = "Database id of the last event all users received notification about")
  val lastAnalyzedEvent: Long by LocalScopedDelegate {
    durability.epochalEventId
  }

  @get:ManagedAttribute(description = "Database id of the last created event")
  val lastCreatedEvent: Long by LocalScopedDelegate {
    // Takes the localId of the last event in XdRealEvent.all() order, or NO_ENTITIES_ID when there
    // is none.
    XdRealEvent.all().lastOrNull()?.entityId?.localId ?: NO_ENTITIES_ID
  }

  // -1 stands for the last event id when there are no events at all
  @get:ManagedAttribute(description = "Number of events waiting for the analysis")
  val eventsQueueSize: Long by LocalScopedDelegate {
    (XdRealEvent.all().lastOrNull()?.entityId?.localId ?: NO_ENTITIES_ID) - durability.epochalEventId
  }

  @get:ManagedAttribute(description = "Database ids of events, which are currently being analyzed")
  val eventsInAnalysis: List<String> by LocalScopedDelegate {
    // Builds one entry per cache: its class name, then its ids joined with ", ", e.g. "SomeCache:
    // 5, 7".
    analyzedEventsCache.map { cache ->
      "${cache.javaClass.name}: " + cache.read { it.joinToString() }
    }
  }

  @get:ManagedAttribute(description = "Database ids of events, which are already analyzed but locked by some events are still in analysis")
  val eventsLocked: String by LocalScopedDelegate {
    // Joins the id of each processed event with ", ".
    durability.processedEvents.map { it.id }.joinToString()
  }

  @ManagedOperation(description = "Resets epochal event id and clear all marks about locked events")
  fun reset() {
    transactionalInScope {
      durability.reset("manual call via jmx")
    }
  }

  @ManagedOperation(description = "Remove locked events and tries to move epochal event to the future as much as possible")
  fun releaseLockedEvents() {
    transactionalInScope {
      durability.releaseLockedEvents("manual call via jmx")
    }
  }

  @ManagedOperation(description = "Print events locking durability")
  @ManagedOperationParameter(name = "verbose", description = "Should include change description")
  fun showLockedEvents(verbose: Boolean): String = transactionalInScope {
    // Looks up the event entity type id once and reuses it for every cached id.
    val entityTypeId = persistentEntityStore.getEntityTypeId(XdRealEvent.entityType)
    // Separates the sections of different caches with a blank line.
    analyzedEventsCache.map { cache ->
      cache.read { ids ->
        StringBuilder().apply {
          append("${cache.javaClass.name}\n")
          // full entity ids have the form "<entityTypeId>-<localId>"
          ids
            .mapNotNull {
              // With entity type 12 and local id 34, this looks up "12-34"; ids that no longer
              // resolve are dropped silently by mapNotNull.
              tryFindById(XdRealEvent, entityTypeId.toString() + "-" + it.toString())
            }
            .joinTo(this, "\n") {
              SingleEvent(it).print(verbose)
            }
        }.toString()
      }
    }.joinToString("\n\n")
  }

  /**
   * Starts with the event's debug info. In verbose mode the "\n\t" prefix puts the first delta on
   * its own indented line, and each following delta gets its own line too.
   */
  private fun Event.print(verbose: Boolean): String = buildString {
    append(getDebugInfo())
    if (verbose) {
      getDeltaDescriptions().joinTo(this, "\n\t", "\n\t")
      append("\n")
    }
  }

  /**
   * Fetches the container once, when the bean is constructed.
   */
  override val container: BeanContainer = WebLocalScope.getContainer()
}
