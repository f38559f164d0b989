// Stand-in for the host application's comment entity (jetbrains.youtrack.persistent): text, author, time and deleted flag of a comment on a project document, with visibility.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

abstract class XdComment(entity: Entity) : XdVisibilityEntity(entity) {
    var text by xdBlobStringProp()
    var author by xdLink1(XdUser)
    var created by xdLongProp()
    var deleted by xdBooleanProp()

    abstract val container: XdProjectDocument

    companion object : XdNaturalEntityType<XdComment>("Comment", LegacyStoreContainer)
}
