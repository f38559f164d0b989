/*
 * Captures an issue for notification rendering by reading its custom fields, plain properties and
 * links into maps when the adapter is constructed. Later reads use those maps, not the live issue,
 * so property values and link lists stay as they were at construction. Read-permission checks run
 * only when the collections are read, so the results depend on the security context at that point.
 * Links between issues are computed lazily on first use. If the issue has changed since
 * construction, they are read from a rolled-back state inside a transaction that is then reverted.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.SecurityCompatible
import jetbrains.youtrack.event.rollback.revertToStateAfterTime
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.isAccessible
import jetbrains.youtrack.persistent.tags
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlin.LazyThreadSafetyMode
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class IssueEntitySnapshotAdapter(private val issue: XdIssue) : NotificationIssueAdapter, SecurityCompatible {

    companion object {
        private const val ID_NAME = "id"
        private const val RESOLVED_PROPERTY_NAME = "resolved"
        private const val CREATED_PROPERTY_NAME = "created"
        private const val PROJECT_LINK_NAME = "project"
        private const val REPORTER_LINK_NAME = "reporter"
        private const val ATTACHMENTS_LINK_NAME = "attachments"
        private const val COMMENTS_LINK_NAME = "comments"
        private const val TAGS_LINK_NAME = "tags"
        private const val PERMITTED_USER_LINK_NAME = "permittedUser"
        private const val PERMITTED_GROUP_LINK_NAME = "permittedGroup"

        /**
         * The first element of each pair becomes a key in `properties`, so `get` can look up these
         * values by that name.
         */
        private val PROPERTY_MAPPING: Array<Pair<String, KMutableProperty1<XdIssue, out Any?>>> = arrayOf(
            "summary" to XdIssue::summary,
            "votes" to XdIssue::votes,
            "numberInProject" to XdIssue::numberInProject
        )

        private val BLOB_MAPPINGS: Array<Pair<String, KMutableProperty1<XdIssue, String?>>> = arrayOf(
            "description" to XdIssue::description
        )

        private val SINGLE_LINK_MAPPINGS: Array<Pair<String, KMutableProperty1<XdIssue, out XdEntity?>>> = arrayOf(
            PROJECT_LINK_NAME to XdIssue::project,
            REPORTER_LINK_NAME to XdIssue::reporter
        )

        /**
         * Each query is turned into a list in `multiLinks`. This fixes which entities belong to
         * the snapshot, even if links change later.
         */
        private val MULTI_VALUE_MAPPINGS: Array<Pair<String, KProperty1<XdIssue, XdMutableQuery<out XdEntity>>>> = arrayOf(
            ATTACHMENTS_LINK_NAME to XdIssue::attachments,
            COMMENTS_LINK_NAME to XdIssue::comments,
            TAGS_LINK_NAME to XdIssue::tags,
            PERMITTED_USER_LINK_NAME to XdIssue::permittedUser,
            PERMITTED_GROUP_LINK_NAME to XdIssue::permittedGroup
        )
    }

    /**
     * Null values are stored as they are. Because `get` uses elvis chaining, a null here falls
     * through to the link maps.
     */
    private val properties = HashMap<String, Any?>().apply {
        put(ID_NAME, issue.idReadable)
        put(RESOLVED_PROPERTY_NAME, issue.resolved)
        put(CREATED_PROPERTY_NAME, issue.created)
        PROPERTY_MAPPING.forEach { put(it.first, it.second.get(issue)) }
        BLOB_MAPPINGS.forEach { put(it.first, it.second.get(issue)) }
    }

    private val simpleLinks = SINGLE_LINK_MAPPINGS
        .associate { it.first to it.second.get(issue) }

    private val multiLinks = MULTI_VALUE_MAPPINGS
        .associate { it.first to it.second.get(issue).entityIterable.toList() }

    /**
     * `LazyThreadSafetyMode.NONE` means the first access must not race with another thread. If the
     * rollback yields null, the map is empty, and then no link roles are reported.
     */
    private val groupedLinks by lazy(LazyThreadSafetyMode.NONE) {
        executeForRolledBack { issue.getLinkNamesToReportedIssues() } ?: emptyMap()
    }

    /**
     * The map is keyed by prototype name in `sortedFields` order. Each adapter receives the
     * field's value and color as read now; if two fields share a name, `associate` keeps the later
     * one.
     */
    private val internalFields = issue.project
        .sortedFields
        .asSequence()
        .associate {
            it.prototype.name to FieldAdapter(
                it, it.prototype.getValue(issue), it.getColor(issue)
            )
        }

    /**
     * This is the issue's update time at capture. `executeForRolledBack` compares the live issue
     * against it to decide whether a rollback is needed.
     */
    val updated: Long = issue.updated

    /**
     * Lookup order is custom fields, then properties, then single links, then multi links. For
     * example, "summary" is usually not a field name, so it resolves from `properties`; a field
     * whose value is null also falls through to a property with the same key.
     */
    override fun get(key: String): Any? = internalFields[key]?.value
        ?: properties[key]
        ?: simpleLinks[key]
        ?: multiLinks[key]

    override val isStarred: Boolean
        get() = multiLinks[TAGS_LINK_NAME]?.let { tags ->
            val node = (XdIssueTag::owner eq xdLoggedInUser) and (XdIssueTag::name eq starService.starName)
            tags.asQuery(XdIssueTag).query(node).isNotEmpty
        } ?: false

    override val id: String
        get() = properties[ID_NAME] as String

    override val isResolved: Boolean
        get() = properties[RESOLVED_PROPERTY_NAME] != null

    /**
     * This counts the captured attachments that fail the read check, which is the complement of
     * `attachments` below. The two results add up to the captured total.
     */
    override val invisibleAttachmentCount: Int
        get() = multiLinks.getValue(ATTACHMENTS_LINK_NAME).asSequence().count {
            !it.toXd<XdIssueAttachment>().isAccessible(Operation.READ)
        }

    override val attachments: Iterable<Entity>
        get() = multiLinks.getValue(ATTACHMENTS_LINK_NAME).asSequence()
            .filter { it.toXd<XdIssueAttachment>().isAccessible(Operation.READ) }.asIterable()

    override val comments: Iterable<Entity>
        get() = multiLinks.getValue(COMMENTS_LINK_NAME).asSequence()
            .filter { it.toXd<XdIssueComment>().isAccessible(Operation.READ) }.asIterable()

    override val tags: Iterable<Entity>
        get() = multiLinks.getValue(TAGS_LINK_NAME).asSequence()
            .filter { it.toXd<XdIssueTag>().isAccessible(Operation.READ) }.asIterable()

    /**
     * A role is listed only if at least one issue linked under it is readable by the current user.
     */
    override val linkRoles: List<String>
        get() = groupedLinks.keys.filter { role ->
            groupedLinks.getValue(role).any { it.isAccessible(Operation.READ) }
        }.toList()

    /**
     * For an unknown role, this returns the iterable of an empty issue query rather than null.
     * Unreadable linked issues are dropped.
     */
    override fun getLinkedIssues(linkRole: String): Iterable<Entity> = groupedLinks[linkRole]
        ?.mapNotNull { if (it.isAccessible(Operation.READ)) it.entity else null }
        ?: XdIssue.emptyQuery().entityIterable

    /**
     * Only fields that pass their own read-access check are exposed.
     */
    override val fields: List<NotificationFieldAdapter>
        get() = internalFields.values.filter { it.isReadAccessible }

    override val adaptedEntity: jetbrains.exodus.entitystore.Entity
        get() = issue.entity

    /**
     * This returns the adapter's `rawValue`, not the `value` used by `get`, and returns null for
     * names that are not custom fields.
     */
    fun getFieldValue(fieldName: String): Any? {
        return internalFields[fieldName]?.rawValue
    }

    val project: XdProject
        get() = simpleLinks[PROJECT_LINK_NAME] as XdProject

    /**
     * The reporter captured at construction serves as the owner for permission checks.
     */
    override val permittedOwner: XdUser?
        get() = simpleLinks[REPORTER_LINK_NAME] as XdUser?

    override val permittedGroup: XdQuery<XdUserGroup>
        get() = multiLinks[PERMITTED_GROUP_LINK_NAME]
            ?.asQuery(XdUserGroup)
            ?: XdUserGroup.emptyQuery()

    /**
     * If the list is absent, this falls back to an empty query, so callers never receive null.
     */
    override val permittedUser: XdQuery<XdUser>
        get() = multiLinks[PERMITTED_USER_LINK_NAME]?.asQuery(XdUser)
            ?: XdUser.emptyQuery()


    // Runs the action on the issue as it was at the moment of this snapshot
    private fun <T> executeForRolledBack(action: (XdIssue) -> T) = when (issue.updated) {
        // If the issue is unchanged since capture, the action runs on the live issue without
        // opening a transaction.
        updated -> action(issue)
        else -> transactional {
            try {
                issue.revertToStateAfterTime(updated)?.let(action)
            } finally {
                // The revert in `finally` discards the rollback changes, even when the action
                // throws.
                revert()
            }
        }
    }
}
