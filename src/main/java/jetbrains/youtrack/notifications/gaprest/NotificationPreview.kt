/*
 * Serves a singleton preview of a notification template. A client sets an issue id and a template,
 * and updateFrom renders that template against preview test data as the logged-in user. Rendering
 * failures of type TemplatePreviewException end up in output/error instead of propagating. Only
 * users with project-update or admin-read permission can access the preview.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.notifications.controller.TemplatePreviewException
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class NotificationPreview : SingletonEntity(), Secured {

    /**
     * Not stored on this instance: reads and writes go through issueIdDelegate, which works on
     * shared preview state.
     */
    var issueId: String? by nullableDelegate { issueIdDelegate }
    open var template: NotificationTemplate? by nullableDelegate()
    open var output: String? by nullableDelegate()
    open var error: String? by nullableDelegate()

    /**
     * Copies issueId and template from [that], then renders the template against the preview test data
     * as the logged-in user and stores the result in output/error.
     */
    override fun updateFrom(that: Entity) {
        // issueId is applied before template, so an unknown or unreadable issue id throws before
        // any template is set or rendered.
        apply(that, NotificationPreview::issueId)
        apply(that, NotificationPreview::template)

        template?.let { safeTemplate ->
            val templateName = safeTemplate.fileName
            applyAndRevert {
                val builder = previewTestDataBuilder
                // An IllegalArgumentException from building test data is reported as a field error
                // on issueId; a missing message becomes the text "null".
                val data = try {
                    builder.createTestData(templateName).rootMap
                } catch (e: IllegalArgumentException) {
                    throw FieldException(
                        "issueId",
                        NotificationPreview::class.java,
                        "not-enough-test-data",
                        e.message.toString()
                    )
                }

                try {
                    val principalManager = principalManager
                    try {
                        // The principal is unset in finally, so it is not left set when render
                        // throws.
                        principalManager.setTemporaryServerPrincipal(loggedInUser)
                        output = previewTemplateRenderer.render(null, templateName, safeTemplate.content, data)
                    } finally {
                        principalManager.unsetTemporaryServerPrincipal()
                    }
                    // error is cleared only after a successful render; on
                    // TemplatePreviewException, output holds the exception message and error its
                    // error value. Other exceptions propagate, with revert() still run.
                    error = null
                } catch (e: TemplatePreviewException) {
                    output = e.message
                    error = e.error
                }
            }
        } ?: run {
            output = null
            error = null
        }
    }

    // Runs the action and always calls revert() afterwards, even if it throws.
    private fun applyAndRevert(action: () -> Unit) {
        try {
            action()
        } finally {
            revert()
        }
    }

    /**
     * Either permission alone is enough.
     */
    override fun canAccess(): Boolean = loggedInUser.hasPermission(Permission.UPDATE_PROJECT) ||
            loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    companion object {
        val issueIdDelegate: PropertyDelegate<NotificationPreview, String?> = object : PropertyDelegate<NotificationPreview, String?>() {
            override fun getValue(thisRef: NotificationPreview, property: KProperty<*>): String? {
                // Ignores thisRef and returns the readable id of the builder's preview issue, or
                // null when there is none.
                return previewTestDataBuilder.previewIssue?.idReadable
            }

            override fun setValue(thisRef: NotificationPreview, property: KProperty<*>, value: String?) {
                // The id is trimmed before lookup, so " X-1 " is looked up as "X-1".
                val issue = issueByIdProvider.getIssueById(value?.trim())?.toXd<XdIssue>()
                issue?.let {
                    // A found issue must be readable with PRIVATE_READ, otherwise
                    // forbidden-argument is thrown; when no issue is found, illegal-argument is
                    // thrown instead.
                    if (!it.isAccessible(Operation.PRIVATE_READ)) {
                        throw LocalizedFieldException(
                                "issueId",
                                NotificationPreview::class.java,
                                "forbidden-argument",
                                "NotificationPreview.you_have_no_permissions_to_read_issue_with_id",
                                value
                        )
                    }
                    // Only after both checks pass is the issue stored as templateIssue on the
                    // shared XdNotificationManagement, not on this preview.
                    XdNotificationManagement.get().templateIssue = it
                } ?: throw LocalizedFieldException(
                        "issueId",
                        NotificationPreview::class.java,
                        "illegal-argument",
                        "NotificationPreview.could_not_find_issue_with_id",
                        value
                )
            }
        }
    }
}
