/*
 * Presents an XdIssue to notification templates through NotificationIssueAdapter. Comments,
 * attachments, linked issues and fields are filtered so that only items passing a READ access
 * check are exposed. The entity wrapper, the grouped links and the field adapters are built lazily
 * once per adapter instance. After first use they reflect the issue as it was then, while the
 * other properties query the issue on every read.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.filterExplicit
import jetbrains.youtrack.persistent.isAccessible
import jetbrains.youtrack.persistent.tags
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty

class IssueEntityAdapter(private val issue: XdIssue) : NotificationIssueAdapter {
    /**
     * The bean is looked up on each read of this property. Only the lazy wrapper reads it, so the
     * lookup happens once.
     */
    private val valueResolverFactory: ValueResolverFactory
        get() = ServiceLocator.getBean("valueResolverFactory") as ValueResolverFactory
    /**
     * get(key) resolves template keys through this wrapper, so any property name the value
     * resolver understands can be read.
     */
    private val wrapper: EntityWrapper by lazy {
        valueResolverFactory.valueResolver.wrapEntity(issue.entity)
    }

    /**
     * This map is shared by linkRoles and getLinkedIssues. Both therefore see the links as they
     * were at first access.
     */
    private val groupedLinks: Map<String, List<XdIssue>> by lazy { issue.getLinkNamesToReportedIssues() }
    /**
     * The map is keyed by prototype name. associate keeps the sortedFields order, and a repeated
     * name keeps its last field. Each FieldAdapter captures its value and color at build time.
     */
    private val internalFields by lazy {
        issue.project.sortedFields.asSequence().associate {
            it.prototype.name to FieldAdapter(it, it.prototype.getValue(issue), it.getColor(issue))
        }
    }

    override fun get(key: String): Any? {
        return wrapper[key]
    }

    override val adaptedEntity: Entity get() = issue.entity
    override val id get() = issue.idReadable
    override val isResolved get() = issue.isResolved
    /**
     * This is true when at least one of the issue's tags has isStar set.
     */
    override val isStarred get() = issue.tags.filter { it.isStar eq true }.isNotEmpty()
    /**
     * This counts exactly the attachments that the attachments property leaves out. For example,
     * with 5 attachments of which 2 are unreadable, it gives 2.
     */
    override val invisibleAttachmentCount get() = issue.attachments.asSequence().filter { !it.isAccessible(Operation.READ) }.count()
    override val fields get() = internalFields.values.filter { it.isReadAccessible }
    override val tags get() = issue.tags.filterExplicit().asSequence().filter { it.isVisible() }.map { it.entity }.asIterable()
    override val attachments get() = issue.attachments.asSequence().filter { it.isAccessible(Operation.READ) }.map { it.entity }.asIterable()
    override val comments get() = issue.comments.asSequence().filter { it.isAccessible(Operation.READ) }.map { it.entity }.asIterable()
    /**
     * A role is listed only if at least one of its issues is readable. A role whose linked issues
     * are all unreadable is dropped.
     */
    override val linkRoles get() = groupedLinks.keys.filter {
        groupedLinks.getValue(it).asSequence().any { linked -> linked.isAccessible(Operation.READ) }
    }.toList()

    /**
     * An unknown role yields an empty entity iterable instead of null, so callers can always
     * iterate the result.
     */
    override fun getLinkedIssues(linkRole: String) = groupedLinks[linkRole]?.asSequence()?.filter { linked ->
        linked.isAccessible(Operation.READ)
    }?.map { it.entity }?.asIterable() ?: XdIssue.emptyQuery().entityIterable
}
