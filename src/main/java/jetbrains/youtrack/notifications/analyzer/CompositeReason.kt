/*
 * Collects why a notification is sent, grouped as mention, saved search and tag reasons plus at
 * most one cluster reason, and flattens them into subreasons.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason

class CompositeReason : NotificationReason {
    override val savedSearchReasons: MutableSet<Reason> = mutableSetOf()
    override val tagReasons: MutableSet<Reason> = mutableSetOf()
    override val mentionReasons: MutableSet<Reason> = mutableSetOf()
    override var clusterReason: Reason? = null

    /**
     * Built on first access and cached, in the order mentions, saved searches, tags, cluster;
     * reasons added afterwards are not included.
     */
    override val subreasons: List<Reason> by lazy {
        mutableListOf<Reason>().also {
            it.addAll(mentionReasons)
            it.addAll(savedSearchReasons)
            it.addAll(tagReasons)
            clusterReason?.let(it::add)
        }
    }

    fun addSavedSearchReason(reason: WatchFolderReason) {
        savedSearchReasons.add(reason)
    }

    fun addTagReason(reason: WatchFolderReason) {
        tagReasons.add(reason)
    }

    /**
     * Returns false when an equal reason is already in the set.
     */
    fun addMentionReason(reason: MentionReason): Boolean {
        return mentionReasons.add(reason)
    }

    fun addClusterReason(reason: Reason) {
        // Replaces any earlier cluster reason.
        clusterReason = reason
    }

    override fun toString(): String {
        return subreasons.joinToString(separator = ":")
    }
}
