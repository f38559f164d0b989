// Stand-in for the host application's watch rule entity (jetbrains.youtrack.persistent): an owner's mask of RuleType bits on one folder; the rule is found through the folder's watchRules link.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1

class XdWatchRule(entity: Entity) : XdEntity(entity) {
    var mask by xdIntProp()
    var owner by xdLink1(XdUser)

    /**
     * The folder whose watchRules link holds this rule.
     */
    val watchFolder: XdIssueFolder
        get() = XdIssueFolder.all().asSequence().first { it.watchRules.contains(this) }

    companion object : XdNaturalEntityType<XdWatchRule>("WatchRule", LegacyStoreContainer)
}
