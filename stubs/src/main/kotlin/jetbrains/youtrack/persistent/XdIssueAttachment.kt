// Stand-in for the host application's issue attachment entity (jetbrains.youtrack.persistent): a file held in an issue's or comment's attachments link, with visibility and a removed flag.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.security.currentXdUser
import jetbrains.youtrack.persistent.security.securityService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp

class XdIssueAttachment(entity: Entity) : XdPersistentFile(entity) {
    var removed by xdBooleanProp()

    fun isAccessible(operation: Operation): Boolean = securityService.isAccessible(this, operation, currentXdUser())

    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", LegacyStoreContainer)
}
