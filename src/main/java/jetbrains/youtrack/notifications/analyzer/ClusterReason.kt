package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.Reason

/**
 * The changed issue is in the duplicate cluster of an issue the recipient watches; the mask is the
 * one of the watched folder's rule.
 */
class ClusterReason(override val underlyingEntity: Entity, override val issueId: String, override val mask: Int) : Reason {
    override val type: String get() = TYPE

    override val name: String get() = localizer.localizedMsg("ClusterReason.Duplicate_cluster", issueId)

    override fun equals(other: Any?) =
        other is ClusterReason && other.underlyingEntity == underlyingEntity && other.mask == mask

    override fun hashCode() = underlyingEntity.hashCode() * 31 + mask

    override fun toString() = "$TYPE#${underlyingEntity.toIdString()}"

    companion object {
        const val TYPE = "cluster"
    }
}
