// Stand-in for the host application's issue link helpers (jetbrains.charisma.links.persistent): the issues linked to an issue in one direction.
package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity

object IssueLinkPrototypeUtil {
    fun getLinkedIssues(issue: Entity, directedLink: Link_Direction): Iterable<Entity> = issue.getLinks(directedLink.linkName)
}
