// Stand-in for the host application's folder ordering (jetbrains.charisma.persistent.sortOrder): the search query that lists a folder's issues.
package jetbrains.charisma.persistent.sortOrder

import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery

class OrderedIssuesProvider(val query: String?)

class HierarchyRootsOrderProvider {
    fun getOrderedIssuesProvider(folder: XdIssueFolder): OrderedIssuesProvider? = when (folder) {
        is XdSavedQuery -> OrderedIssuesProvider(folder.query)
        is XdIssueTag -> OrderedIssuesProvider("tag: {${folder.name}}")
        else -> null
    }
}

val hierarchyRootsOrderProvider = HierarchyRootsOrderProvider()
