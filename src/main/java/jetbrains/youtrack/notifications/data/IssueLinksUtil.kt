/*
 * Groups an issue's linked issues by the capitalized role of each directed link type in the link
 * cache, leaving out draft issues.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

fun XdIssue.getLinkNamesToReportedIssues(): Map<String, List<XdIssue>> {
    val result = hashMapOf<String, List<XdIssue>>()
    linkAssociationsCache.allDirectedLinks.forEach { directedLink ->
        val value = IssueLinkPrototypeUtil.getLinkedIssues(entity, directedLink)
                .asQuery(XdIssue)
                .asSequence()
                .filter { !it.isDraft }
                .toList()
        // Roles with no non-draft issues are skipped, so no list in the map is empty; if two
        // directed links share a capitalized role, the later one's list replaces the earlier one.
        if (value.isNotEmpty()) {
            result[directedLink.capitalizedRole] = value
        }
    }

    return result
}
