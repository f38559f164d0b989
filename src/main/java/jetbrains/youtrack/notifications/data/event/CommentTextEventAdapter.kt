/*
 * Presents a comment text change under the title Comment, pairing the comment entity with its old
 * text as the removed value and its new text as the added value.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NamedValue

class CommentTextEventAdapter(event: Event) : PropertyEventAdapter(event) {

    companion object {
        private const val EMPTY_TEXT = ""
        private const val TITLE = "Comment"
    }


    override fun getName() = TITLE

    override fun getPresentation() = "${getName()}: ${getNewValue()}"

    fun getComment(): Entity = event.target

    /**
     * A null property value becomes the empty text instead of staying null.
     */
    override fun getPropertyValue(value: Any?): String? = value?.toString() ?: EMPTY_TEXT

    override fun getRemovedPresentation() = getOldValue()?.let { listOf(NamedValue(event.target, it)) } ?: emptyList()

    override fun getAddedPresentation(): List<NamedValue<*>> =
        getNewValue()?.let { listOf(NamedValue(event.target, it)) } ?: emptyList()
}
