/*
 * Base for @mention reasons: the mask is always 0 and the type is "@mention". Equality and hash
 * depend only on the wrapped entity, so two reasons for the same entity count as one in a hash
 * set, whatever their issue ids.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.Reason

import kotlinx.dnq.XdEntity

abstract class MentionReason(private val entity: XdEntity) : Reason {
    override val mask: Int get() = 0
    override val type: String get() = TYPE
    override val underlyingEntity: Entity get() = entity.entity

    override fun equals(other: Any?) =
        other != null && other is MentionReason && other.entity == entity

    override fun hashCode() = entity.hashCode()

    override fun toString() = PREFIX + underlyingEntity.toIdString()

    companion object {
        private const val PREFIX = "@#"
        private const val TYPE = "@mention"
    }
}
