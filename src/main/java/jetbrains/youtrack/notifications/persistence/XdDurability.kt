package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import mu.KLoggable
import mu.KLogger

abstract class XdDurability(entity: Entity) : XdEntity(entity) {
  abstract val title: String

  /**
   * doReset runs first. If it throws, the reset is not logged.
   */
  fun reset(action: String) {
    doReset()
    logger.info { "[$title] was reset due to $action" }
  }

  abstract fun doReset()

  companion object : XdNaturalEntityType<XdDurability>("Durability", LegacyStoreContainer), KLoggable {
    override val logger: KLogger = logger()

  }

}
