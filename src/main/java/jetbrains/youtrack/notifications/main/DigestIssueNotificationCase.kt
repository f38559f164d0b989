/*
 * Defines the issue digest notification case: it names its templates by prefix and component type,
 * gives a fixed header, lists the data properties templates may use, and builds test data from the
 * issue's latest change. Subclasses pass their own name, title key, alias and template prefix
 * through the protected constructor and may override createData to choose the data class.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.DataAwareNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl
import org.springframework.stereotype.Component

/**
 * The digest of one merged change of an issue, sent to everyone who watches it.
 */
@Component("digestIssueNotificationCase")
open class DigestIssueNotificationCase protected constructor(
        name: String,
        titleL10nKey: String,
        alias: String,
        private val templatePrefix: String
) : AbstractNotificationCase(name, titleL10nKey), DataAwareNotificationCase {

    /**
     * The public no-argument constructor gives the component the digest defaults, so template ids
     * become, e.g., "issue_digest_subject.ftl".
     */
    constructor() : this(NAME, TITLE_L10N, ALIAS, TEMPLATE_PREFIX)

    /**
     * The header is keyed by the alias passed in, but its value is always DEFAULT_HEADER, whatever
     * the change.
     */
    override val header: NotificationHeader = object : NotificationHeaderImpl(alias) {
        override val value: String get() = DEFAULT_HEADER
    }

    /**
     * Stored as data, so a notification is rendered again from what it was built of.
     */
    override val isDataPersistable: Boolean get() = true

    /**
     * The when has no else branch, so it must cover every component type; e.g. prefix
     * "issue_digest" with EMAIL_BODY gives "issue_digest_body.ftl".
     */
    override fun getTemplateId(type: NotificationComponentType) = when (type) {
        NotificationComponentType.EMAIL_SUBJECT -> "${templatePrefix}_subject.ftl"
        NotificationComponentType.EMAIL_BODY -> "${templatePrefix}_body.ftl"
        NotificationComponentType.JABBER_BODY -> "${templatePrefix}_jabber.ftl"
    }

    /**
     * The case's templates include no others, so nothing is required for any type.
     */
    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> = emptyList()

    /**
     * createTestData sets each of these nine properties, so a preview can use every one.
     */
    override val availableVariables: Set<NotificationDataProperty<*>> = setOf(
            headerNotificationProperty,
            issueNotificationProperty,
            senderNotificationProperty,
            recipientNotificationProperty,
            reasonNotificationProperty,
            changeNotificationProperty,
            lastNotificationNotificationProperty,
            initNotificationNotificationProperty,
            onlyViaDuplicateNotificationProperty
    )

    /**
     * The issue's latest visible change, with the reasons the recipient's own rules give.
     */
    override fun createTestData(issue: XdIssue, recipient: XdUser): NotificationData {
        // Built first because the sender is taken from the change's author.
        val change = createTestChange(issue)
        // Goes through the open createData, so a subclass's data class gets the same values.
        return createData(issue).apply {
            this[headerNotificationProperty] = DEFAULT_HEADER
            this[issueNotificationProperty] = IssueEntitySnapshotAdapter(issue)
            this[senderNotificationProperty] = change.author
            this[recipientNotificationProperty] = recipient.entity
            this[reasonNotificationProperty] = createTestReason(recipient, issue.idReadable)
            this[changeNotificationProperty] = change
            // The preview takes the plain case: access kept, notified before, not only via a
            // duplicate.
            this[lastNotificationNotificationProperty] = false
            this[initNotificationNotificationProperty] = false
            this[onlyViaDuplicateNotificationProperty] = false
        }
    }

    /**
     * The issue entity becomes the context in which markup in the templates is rendered.
     */
    protected open fun createData(issue: XdIssue): NotificationData = DigestNotificationData(issue.entity)

    companion object {
        private const val NAME = "IssueDigest"
        private const val TITLE_L10N = "NotificationCase.Issue_digest_title"
        private const val ALIAS = "DG"
        private const val TEMPLATE_PREFIX = "issue_digest"
        private const val DEFAULT_HEADER = "Updated"
    }
}
