package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.model.WikiDirectiveModel

/**
 * Data of an issue digest. Markup in the templates is rendered in the context of ctxIssue, so the
 * root map carries its own "wiki" directive that shadows the context-free shared one.
 */
open class DigestNotificationData(private val ctxIssue: Entity?) : NotificationDataImpl() {

    override val rootMap: Map<String, Any?>
        get() = super.rootMap + (WikiDirectiveModel.WIKI_DIRECTIVE_NAME to WikiDirectiveModel(ctxIssue))
}
