/*
 * Manages user-edited notification templates stored as global or project-scoped records, alongside
 * the default content served by the notification configuration. Saving first compares the new text
 * with the current effective content, which is loaded through the configuration's cascade template
 * loader. A record is created or updated only when the text differs. Lookups ignore records
 * flagged as removed, and reads fall back from loaded content, to the stored record, to a
 * localized stub. Each public method runs its store work inside transactional blocks, which nest
 * when one method calls another.
 */
package jetbrains.youtrack.notifications.controller

import java.io.IOException

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.Localization
import jetbrains.youtrack.notifications.controller.loaders.CascadeTemplateLoader
import jetbrains.youtrack.notifications.persistence.XdCustomNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@LocalScoped
@Service("userTemplateManager")
class UserDefinedTemplateManager {

    /**
     * Deletes every non-removed global custom template whose freemarkerId is not in locked,
     * logging its content first, and returns the deleted names; e.g. templates a and b with locked
     * {a} delete only b and return [b].
     */
    fun resetAllTemplatesToDefault(locked: Set<String>): Iterable<String> {
        return transactional {
            XdCustomNotificationTemplate.all().asSequence()
                    .filter { !it.isRemoved && !locked.contains(it.freemarkerId) }
                    .map {
                        val name = it.freemarkerId
                        // Content is written to the templates log before deletion, so the text is
                        // not lost with the record.
                        log(name, it.content)
                        deleteCustomNotificationTemplate(name, null)
                        name
                    }.toList()
        }
    }

    private fun log(name: String, content: String?) {
        TEMPLATE_LOG.info("--------------------Reset to default-------------------------------")
        TEMPLATE_LOG.info("Notification template $name, deleted user defined content:")
        TEMPLATE_LOG.info("-------------------------------------------------------------------")
        TEMPLATE_LOG.info(content)
    }

    fun saveTemplateContent(project: XdProject?, name: String, newContent: String): Boolean {
        return transactional {
            // When the current content cannot be loaded, oldContent becomes null, so any new
            // content is treated as a change and saved.
            val oldContent = try {
                getTemplateContent(name, project)
            } catch (ioe: IOException) {
                logger.error(ioe) { "Could not load $name template content" }
                null
            }

            // Text equal to the effective content (default or already customized) creates no
            // record and returns false.
            if (newContent != oldContent) {
                transactional {
                    // An existing record is updated in place; otherwise a global record is created
                    // when project is null, else a project-scoped one.
                    val custom = findCustomNotificationTemplate(name, project)
                    if (custom == null) {
                        if (project == null) {
                            XdCustomNotificationTemplate.new(name, newContent)
                        } else {
                            XdProjectNotificationTemplate.new(project, name, newContent)
                        }
                    } else
                        custom.content = newContent
                }
                true
            } else false
        }
    }

    /**
     * A null project searches only global templates; otherwise both name and project must match. A
     * record flagged isRemoved is returned as null.
     */
    fun findCustomNotificationTemplate(name: String, project: XdProject?): XdNotificationTemplate? {
        return transactional {
            val custom: XdNotificationTemplate? = if (project == null) {
                XdCustomNotificationTemplate.all().filter { it.freemarkerId eq name }.firstOrNull()
            } else {
                XdProjectNotificationTemplate.all().filter { (it.freemarkerId eq name) and (it.project eq project) }.firstOrNull()
            }
            custom?.takeUnless { it.isRemoved }
        }
    }

    fun deleteCustomNotificationTemplate(name: String, project: XdProject?) {
        transactional {
            findCustomNotificationTemplate(name, project)?.delete()
        }
    }

    /**
     * Returns loaded content when possible; on IOException it falls back to the stored custom
     * content, then to an error stub.
     */
    fun getTemplateContentOtherwiseCreateStub(name: String, project: XdProject?): String? {
        return try {
            getTemplateContent(name, project)
        } catch (ioe: IOException) {
            logger.error(ioe) { "Could not load template content" }
            // Fall back to the stored custom content, or to a stub describing the failure
            val template = findCustomNotificationTemplate(name, project)
            // A found record with null content throws here because of the non-null assertion.
            if (template != null) template.content!! else getTemplateContentStub(ioe.message, name)
        }
    }

    /**
     * Reads the template's description custom attribute; a missing attribute or a load failure
     * both yield an empty string.
     */
    fun getTemplateDescription(name: String, project: XdProject?): String {
        return try {
            val cfg = notificationConfigurationProvider.getConfiguration(project)
            cfg.getTemplate(name).getCustomAttribute(DESCRIPTION_ATTRIBUTE_NAME) as String? ?: EMPTY_STRING
        } catch (ioe: IOException) {
            EMPTY_STRING
        }
    }

    @Throws(IOException::class)
    fun getTemplateContent(name: String, project: XdProject?): String? {
        val cfg = notificationConfigurationProvider.getConfiguration(project)
        val template = cfg.getTemplate(name)
        // Content is read through the loader with the template's own encoding rather than from the
        // parsed template.
        return (cfg.templateLoader as CascadeTemplateLoader).loadContent(name, template.encoding)
    }

    /**
     * Stub text is the localized cannot-load message, a newline, then the exception message.
     */
    private fun getTemplateContentStub(cause: String?, name: String): String {
        val sb = StringBuilder()
        sb.append(Localization.cannotLoadDefaultNotificationTemplate(name))
        sb.append("\n")
        sb.append(cause)
        return sb.toString()
    }

    companion object : KLogging() {
        private val DESCRIPTION_ATTRIBUTE_NAME = "description"
        private val EMPTY_STRING = ""
        /**
         * Dedicated logger named templates, separate from the class logger used for load errors.
         */
        val TEMPLATE_LOG: Logger = LoggerFactory.getLogger("templates")
    }
}
