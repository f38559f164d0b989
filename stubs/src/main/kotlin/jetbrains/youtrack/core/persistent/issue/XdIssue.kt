// Stand-in for the host application's issue entity (jetbrains.youtrack.core.persistent.issue): fields, links and custom field values stored on the issue; the readable id is "<project shortName>-<numberInProject>".
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    override var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdBlobStringProp()
    var reporter by xdLink1(XdUser)
    var created by xdLongProp()
    var updated by xdLongProp()
    var votes by xdLongProp()
    var deleted by xdBooleanProp()
    var isDraft by xdBooleanProp()
    var usesMarkdown by xdBooleanProp()
    val notifiedUsers by xdLink0_N(XdUser)

    /**
     * When the issue was resolved, null while it is unresolved.
     */
    var resolved: Long?
        get() = entity.getProperty("resolved") as Long?
        set(value) {
            if (value == null) entity.deleteProperty("resolved") else entity.setProperty("resolved", value)
        }

    val isResolved: Boolean get() = resolved != null

    override val idReadable: String get() = "${project.shortName}-$numberInProject"

    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)
}
