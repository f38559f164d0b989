// Stand-in for the host application's project field list (jetbrains.charisma.customfields.persistence): the project's fields in the order they were added.
package jetbrains.charisma.customfields.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

val XdProject.sortedFields: XdQuery<XdProjectCustomField>
    get() = XdProjectCustomField.query(XdProjectCustomField::project eq this)
