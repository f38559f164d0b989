// Stand-in for the host application's saved search entity (jetbrains.youtrack.persistent): an issue folder with a query text; it is single-user unless shared with a group.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdRequiredStringProp

class XdSavedQuery(entity: Entity) : XdIssueFolder(entity) {
    var query by xdRequiredStringProp()

    val isSingleUser: Boolean get() = visibleFor == null

    /**
     * Keeps the rules whose owners can see this saved search.
     */
    fun filterSharedVisible(rules: XdQuery<XdWatchRule>): List<XdWatchRule> =
        rules.asSequence().filter { isVisible(it.owner) }.toList()

    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", LegacyStoreContainer)
}
