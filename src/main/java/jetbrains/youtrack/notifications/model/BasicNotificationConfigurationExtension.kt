/*
 * Supplies static helper functions, registered under the reference name "Utils", that notification
 * templates call to turn issues, comments, tags, attachments and users into absolute links, image
 * sources, visibility text and formatted strings. Several helpers come in pairs: the adapter
 * overload unwraps adaptedEntity and delegates to the Entity version. The visibility helpers share
 * two private readers that return an entity's permitted groups and users, or empty queries when
 * the entity carries no visibility. getCommentReplyUrl and inUserTimeZone read currentUser, so
 * they need a current user in the calling context.
 */
package jetbrains.youtrack.notifications.model

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.persistentFileService
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider
import jetbrains.charisma.persistence.user.DefaultAvatarUrlHolder
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.charisma.persistent.sortOrder.hierarchyRootsOrderProvider
import jetbrains.charisma.plugins.GeneralUserProfile
import jetbrains.charisma.ring.ringDataStore
import jetbrains.charisma.service.locationService
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationEntityAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.StaticNotificationConfigurationExtension
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.config.ringUrls
import jetbrains.youtrack.core.color.IndexedPallet
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.notifications.data.CommentAdapter
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.security.securityService
import jetbrains.youtrack.security.SignatureDuration
import jetbrains.youtrack.security.entitySigningService
import jetbrains.youtrack.security.urlEncode
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

@Component
class BasicNotificationConfigurationExtension() : StaticNotificationConfigurationExtension() {
  /**
   * Fills the inherited clazz and refName fields with this class and the name "Utils".
   */
  init {
    clazz = javaClass
    refName = "Utils"
  }

  companion object {
    @JvmStatic
    fun getUrl(issue: NotificationIssueAdapter): String {
      // Builds the relative path "/issue/<id>" and lets locationService turn it into an absolute
      // URL with authentication.
      return locationService.getAbsoluteUrlWithAuth("/issue/" + issue.id)
    }

    @JvmStatic
    fun getStarSrc(issue: NotificationIssueAdapter): String {
      // Starred issues get star.png and unstarred ones get star2.png, both resolved as classpath
      // resource URIs.
      return if (issue.isStarred) UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star.png", true) else UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star2.png", true)
    }

    @JvmStatic
    fun getIconSrc(name: String): String {
      // Only "warning" and "cross" are accepted. Any other name throws IllegalArgumentException,
      // so templates must pass one of these exactly.
      when (name) {
        "warning" -> return UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/warning.png", true)
        "cross" -> return UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/cross.png", true)
        else -> throw IllegalArgumentException("Undefined icon name \"$name\"")
      }
    }

    @JvmStatic
    fun getInvisibleAttachmentsCount(issue: NotificationIssueAdapter): Int {
      return issue.invisibleAttachmentCount
    }

    @JvmStatic
    fun getLinkRoles(issue: NotificationIssueAdapter): Iterable<String> {
      return issue.linkRoles
    }

    @JvmStatic
    fun hasLinks(issue: NotificationIssueAdapter): Boolean {
      // True as soon as any link role is present, without checking whether that role has linked
      // issues.
      return issue.linkRoles.isNotEmpty()
    }

    @JvmStatic
    fun getLinkedIssues(issue: NotificationIssueAdapter, role: String): Iterable<Entity> {
      return issue.getLinkedIssues(role)
    }

    @JvmStatic
    fun getDuplicate(issue: NotificationIssueAdapter): Entity? {
      // Reads the capitalized role of the inward direction of the duplicate link type, then
      // returns the first issue linked under that role, or null when there is none.
      val duplicate = issueLinkTypeAux.duplicate
      val duplicateRole = duplicate.toXd<XdIssueLinkPrototype>().getDirectedLink(LinkDirection.INWARD).capitalizedRole
      return issue.getLinkedIssues(duplicateRole).firstOrNull()
    }

    @JvmStatic
    fun getExplicitTags(issue: NotificationIssueAdapter): Iterable<Entity> {
      return issue.tags
    }

    @JvmStatic
    fun hasVisibilityRestrictions(entity: Entity): Boolean {
      // An entity counts as restricted when either its permitted groups or its permitted users
      // yield a first element. Entities that are not XdVisibilityEntity get empty queries from
      // both readers, so the result is false.
      return !EntityOperations.equals(QueryOperations.getFirst(getPermittedGroups(entity)), null) || !EntityOperations.equals(QueryOperations.getFirst(getPermittedUsers(entity)), null)
    }

    @JvmStatic
    fun hasVisibilityRestrictions(adapter: NotificationEntityAdapter): Boolean {
      return hasVisibilityRestrictions(adapter.adaptedEntity)
    }

    @JvmStatic
    fun getVisibilityPresentation(entity: Entity): String {
      // The text is built from both the group list and the user list, so it reflects restrictions
      // of either kind.
      return VisibilityGroupsProvider.getVisibilityPresentation(getPermittedGroups(entity), getPermittedUsers(entity))
    }

    @JvmStatic
    fun getVisibilityPresentation(adapter: NotificationEntityAdapter): String {
      return getVisibilityPresentation(adapter.adaptedEntity)
    }

    @JvmStatic
    fun hasSameVisibility(first: Entity, second: Entity): Boolean {
      // Comparing sets makes order and repeated entries irrelevant. Users are only loaded when the
      // groups already match. Example: groups {A} and {A} with users {u} and {} gives false.
      val firstGroups = getPermittedGroups(first).toSet()
      val secondGroups = getPermittedGroups(second).toSet()
      return if (firstGroups == secondGroups) {
        val firstUsers = getPermittedUsers(first).toSet()
        val secondUsers = getPermittedUsers(second).toSet()
        firstUsers == secondUsers
      } else {
        false
      }
    }

    @JvmStatic
    fun hasSameVisibility(first: NotificationIssueAdapter, second: NotificationIssueAdapter): Boolean {
      return hasSameVisibility(first.adaptedEntity, second.adaptedEntity)
    }

    /**
     * Returning an empty query instead of null lets callers iterate and call getFirst without a
     * type check.
     */
    private fun getPermittedGroups(entity: Entity): Iterable<Entity> {
      val xd = entity.toXd<XdEntity>()
      return if (xd is XdVisibilityEntity) {
        xd.permittedGroup.entityIterable
      } else {
        emptyQuery(XdUserGroup).entityIterable
      }
    }

    private fun getPermittedUsers(entity: Entity): Iterable<Entity> {
      val xd = entity.toXd<XdEntity>()
      return if (xd is XdVisibilityEntity) {
        xd.permittedUser.entityIterable
      } else {
        emptyQuery(XdUser).entityIterable
      }
    }

    @JvmStatic
    fun getAvatarUrl(user: Entity): String {
      // With ring enabled each user gets a hub avatar URL. Otherwise the single URL from the
      // defaultAvatarUrl bean is returned for every user.
      return if (ringConfig.isEnabled) ringUrls.getAbsoluteHubUserAvatarUrl(user) else ((ServiceLocator.getBean("defaultAvatarUrl") as DefaultAvatarUrlHolder)).url
    }

    @JvmStatic
    fun getSettingUrl(to: Entity): String {
      return locationService.getAbsoluteUrlWithAuth(notificationsProfileRelativeUrl(to))
    }

    @JvmStatic
    fun getSettingUrlWithMute(to: Entity, issue: NotificationIssueAdapter): String {
      // The signed token ties the recipient user to the issue with the UNSUBSCRIBE duration. It is
      // URL-encoded because it goes into the query string.
      val token = urlEncode(entitySigningService.newSign(to.toXd<XdUser>(), issue.adaptedEntity.toXd(),
              SignatureDuration.UNSUBSCRIBE))
      // Built from absolutePath directly rather than through getAbsoluteUrlWithAuth, so it points
      // at the api/unsubscribe endpoint with only the token.
      return "${locationService.absolutePath}/api/unsubscribe?token=$token"
    }

    private fun notificationsProfileRelativeUrl(user: Entity): String {
      // Profile pages are addressed by the user's ring id, and the tab parameter opens the
      // notifications section.
      return "/users/" + ringDataStore.getUserRingId(user.toXd<XdUser>()) + "?tab=notifications"
    }

    @JvmStatic
    fun getTaggedIssuesUrl(tag: Entity): String {
      // If there is no ordered-issues provider or it has no query, q stays empty and the link
      // becomes "/issues?q=".
      val orderedIssuesProvider = hierarchyRootsOrderProvider.getOrderedIssuesProvider(tag.toXd<XdIssueFolder>())
      val query = orderedIssuesProvider?.query?.let { urlEncode(it) } ?: ""
      return locationService.getAbsoluteUrlWithAuth("/issues?q=$query")
    }

    @JvmStatic
    fun getCommentUrl(comment: CommentAdapter): String {
      // Only issue comments have a URL. Any other comment type throws IllegalArgumentException.
      val xdComment = comment.adaptedEntity.toXd<XdEntity>()
      return if (xdComment is XdIssueComment) {
        locationService.getAbsoluteUrlWithAuth("/issue/" + xdComment.container.idReadable + "#comment=${comment.id}")
      } else throw IllegalArgumentException("Cannot create url fo non-issue comment")
    }

    /**
     * Returns null when the comment is not an issue comment, when no create permission is defined
     * for it, or when the current user lacks that permission in the issue's project.
     */
    @JvmStatic
    fun getCommentReplyUrl(comment: CommentAdapter): String? {
      val xdComment = comment.adaptedEntity.toXd<XdEntity>()
      if (xdComment is XdIssueComment) {
        val permission = securityService.getCreatePermission(xdComment)
        if (permission != null) {
          val canReply = currentUser.get().toXd<XdUser>().hasPermissionInProject(permission, xdComment.container.project)
          return if (canReply) {
            locationService.getAbsoluteUrlWithAuth("/issue/" + xdComment.container.idReadable + "?replyTo=${comment.id}")
          } else {
            null
          }
        }
      }
      return null
    }

    @JvmStatic
    fun getAttachmentUrl(attachment: Entity): String? {
      // A removed attachment yields null, so no link is produced. Otherwise the same entity is
      // read as a persistent file and given a URL signed for the NOTIFICATIONS duration.
      return if (attachment.toXd<XdIssueAttachment>().removed) null else {
        persistentFileService.urlOf(attachment.toXd<XdPersistentFile>(), null, null, true, SignatureDuration.NOTIFICATIONS)
      }
    }

    @JvmStatic
    fun getPossessiveName(from: Entity, to: Entity): String {
      // When sender and recipient are the same entity, the localized "Utils.you" message is used.
      // Otherwise the sender's visible name is used.
      return if (EntityOperations.equals(from, to)) {
        localizer.localizedMsg("Utils.you")
      } else {
        val user = from.toXd<XdUser>()
        "${user.visibleName}"
      }
    }

    @JvmStatic
    fun getTrimmedTagName(tag: Entity): String {
      // Names longer than 25 characters are cut and "..." is appended. Example: a 30-character
      // name becomes its first 25 characters plus "...", 28 characters in total. Names of 25 or
      // fewer characters are unchanged.
      val maxLenght = 25
      val name = tag.toXd<XdIssueTag>().name
      return if (name.length > maxLenght) {
        name.substring(0, maxLenght) + "..."
      } else {
        name
      }
    }

    @JvmStatic
    fun inUserTimeZone(date: Long?): String {
      val generalProfile: GeneralUserProfile = currentUser.generalProfile
      // Converts the timestamp into the time zone from the current user's general profile, then
      // prints it with the "humanDateTime" formatter in the localizer's locale.
      return DateTimeOperations.print(DateTimeOperations.convert(date, generalProfile.timeZone), DateFormats.getFormatter("humanDateTime"), localizer.locale)
    }

    @JvmStatic
    fun getTagStyle(tag: Entity): String {
      // Foreground and background come from the tag's indexed color.
      val color = tag.toXd<XdIssueTag>().color
      var sb = StringBuilder().apply {
        append("color: ${color.fg}; background: ${color.bg};")
      }
      // Every color except IndexedPallet.C10 also gets a border in its background color. Example:
      // "color: F; background: B; border-color: B;".
      if (color != IndexedPallet.C10) {
        sb.append(" border-color: ${color.bg};")
      }
      return sb.toString()
    }
  }
}
