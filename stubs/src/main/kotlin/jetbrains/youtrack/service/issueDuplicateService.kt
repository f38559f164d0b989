// Stand-in for the host application's duplicate clusters (jetbrains.youtrack.service): issues joined by the duplicate link type; the root is the issue that duplicates no other.
package jetbrains.youtrack.service

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd

class IssueDuplicateService {
    private fun linked(issue: XdIssue, direction: LinkDirection): List<XdIssue> {
        val directedLink = issueLinkTypeAux.duplicate.toXd<XdIssueLinkPrototype>().getDirectedLink(direction)
        return IssueLinkPrototypeUtil.getLinkedIssues(issue.entity, directedLink).map { it.toXd<XdIssue>() }
    }

    /** The issues this issue duplicates. */
    private fun duplicated(issue: XdIssue) = linked(issue, LinkDirection.OUTWARD)

    /** The issues that duplicate this issue. */
    private fun duplicates(issue: XdIssue) = linked(issue, LinkDirection.INWARD)

    fun isInDuplicateCluster(issue: XdIssue): Boolean = duplicated(issue).isNotEmpty() || duplicates(issue).isNotEmpty()

    fun isDuplicateRoot(issue: XdIssue): Boolean = duplicated(issue).isEmpty() && duplicates(issue).isNotEmpty()

    fun getRootDuplicate(issue: XdIssue): XdIssue {
        val seen = mutableSetOf(issue)
        var current = issue
        while (true) {
            current = duplicated(current).firstOrNull()?.takeIf { seen.add(it) } ?: return current
        }
    }

    /** The root and every issue joined to it by duplicate links. */
    fun getDuplicateCluster(root: XdIssue): List<XdIssue> {
        val cluster = linkedSetOf(root)
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val issue = queue.removeFirst()
            (duplicated(issue) + duplicates(issue)).filter { cluster.add(it) }.forEach { queue.addLast(it) }
        }
        return cluster.toList()
    }
}

val issueDuplicateService = IssueDuplicateService()
