/*
 * Entity for custom notification templates, each identified by its freemarkerId.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlin.reflect.KMutableProperty1

class XdCustomNotificationTemplate(entity: Entity) : XdNotificationTemplate(entity) {

  companion object : XdNaturalEntityType<XdCustomNotificationTemplate>("CustomNotificationTemplate", LegacyStoreContainer) {
    /**
     * Composite index on freemarkerId, so no two custom templates share an id.
     */
    override val compositeIndices: List<List<KMutableProperty1<XdCustomNotificationTemplate, String>>> =
      listOf(listOf(XdCustomNotificationTemplate::freemarkerId))

    /**
     * Sets content and freemarkerId before running init, so init may override either field. The
     * result is typed as the base template.
     */
    fun new(freeMarkerId: String, content: String, init: XdNotificationTemplate.() -> Unit = {}): XdNotificationTemplate =
      new().also {
        it.content = content

        it.freemarkerId = freeMarkerId
        init(it)
      }
  }
}
