package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationEntityAdapter
import jetbrains.youtrack.persistent.XdComment

/**
 * What templates see of a comment. The link to it and its readable attachments depend on what
 * holds the comment, so the factory for that container supplies them.
 */
abstract class CommentAdapter(protected val xdComment: XdComment) : NotificationEntityAdapter {

    override val adaptedEntity: Entity get() = xdComment.entity

    val id: String get() = xdComment.xdId

    val text: String? get() = xdComment.text

    val author: Entity get() = xdComment.author.entity

    val created get() = xdComment.created

    abstract val url: String

    abstract val attachments: Iterable<Entity>
}
