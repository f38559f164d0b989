// Stand-in for the host application's tag entity (jetbrains.youtrack.persistent): an issue folder with a colour; the tag named as the star is the owner's star.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.color.IndexedPallet
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import kotlinx.dnq.XdNaturalEntityType

class XdIssueTag(entity: Entity) : XdIssueFolder(entity) {
    var color: IndexedPallet
        get() = (entity.getProperty("color") as String?)?.let { IndexedPallet.valueOf(it) } ?: IndexedPallet.C0
        set(value) {
            entity.setProperty("color", value.name)
        }

    val isStar: Boolean get() = name == starService.starName

    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", LegacyStoreContainer)
}
