/*
 * Base entity for durability records, whose on/off state lives in a job processor rather than in
 * stored data. Subclasses supply a title and doReset. The enabled and reset properties turn
 * administrator writes into processor start/stop calls or into a reset, and the processor is
 * chosen by subclass type.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.getIssueAnalysisDurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.getSendingDurabilityJobProcessor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import mu.KLoggable
import mu.KLogger

abstract class XdDurability(entity: Entity) : XdEntity(entity) {
  abstract val title: String

  /**
   * Runs the subclass reset first, then logs the title and the reason.
   */
  fun reset(action: String) {
    doReset()
    logger.info { "[$title] was reset due to $action" }
  }

  abstract fun doReset()

  /**
   * Whether the job processor of this durability runs; read and switched by administrators.
   */
  var enabled: Boolean
    get() = !durabilityJobProcessor.isStopped
    set(value) {
      if (value) durabilityJobProcessor.startDurability() else durabilityJobProcessor.stopDurability("administrator request")
    }

  /**
   * Always reads false; writing true resets the durability.
   */
  var reset: Boolean
    get() = false
    set(value) {
      if (value) reset("administrator request")
    }

  /**
   * Sending durabilities use the sending processor; every other subclass uses the issue-analysis
   * processor.
   */
  private val durabilityJobProcessor: DurabilityJobProcessor
    get() = if (this is XdSendingDurability) getSendingDurabilityJobProcessor() else getIssueAnalysisDurabilityJobProcessor()

  companion object : XdNaturalEntityType<XdDurability>("Durability", LegacyStoreContainer), KLoggable {
    override val logger: KLogger = logger()

  }

}
