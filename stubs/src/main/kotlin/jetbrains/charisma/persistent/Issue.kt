// Stand-in for the host application's issue REST entity (jetbrains.charisma.persistent).
package jetbrains.charisma.persistent

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue by entityDelegate()
}
