package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.persistent.XdWatchRule

/**
 * The recipient watches a folder (a saved search or a tag) whose rule matched the change. The
 * folder's name and the rule's mask are read when the reason is made.
 */
abstract class WatchFolderReason(val rule: XdWatchRule, override val issueId: String) : Reason {
    override val mask: Int = rule.mask
    override val name: String = rule.watchFolder.name
    override val underlyingEntity: Entity = rule.watchFolder.entity

    /**
     * Two reasons are equal for the same folder, rule mask and issue.
     */
    override fun equals(other: Any?) = other is WatchFolderReason && other.javaClass == javaClass &&
            other.underlyingEntity == underlyingEntity && other.mask == mask && other.issueId == issueId

    override fun hashCode() = (underlyingEntity.hashCode() * 31 + mask) * 31 + issueId.hashCode()

    override fun toString() = "$type#${underlyingEntity.toIdString()}"
}

/**
 * The issue matched a saved search the recipient watches.
 */
class SavedSearchReason(rule: XdWatchRule, issueId: String) : WatchFolderReason(rule, issueId) {
    override val type: String get() = TYPE

    companion object {
        const val TYPE = "savedSearch"
    }
}

/**
 * The issue has (or just got or lost) a tag the recipient watches.
 */
class TagReason(rule: XdWatchRule, issueId: String) : WatchFolderReason(rule, issueId) {
    override val type: String get() = TYPE

    companion object {
        const val TYPE = "tag"
    }
}
