package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * Finds users newly @mentioned by text changes: a login mentioned in the new text and not in the
 * old one. The mentioned entity is the changed one (the issue for its description, the comment for
 * its text).
 */
abstract class MentionUserAnalyzer {

    /**
     * Only changes of these categories are scanned.
     */
    abstract val categories: Set<EventCategory>

    fun doAnalyze(adapters: Iterable<EventNotificationAdapter>, onMention: (XdUser, Entity) -> Unit) {
        adapters
            .filter { it.adaptedEventCategory in categories }
            .forEach { adapter ->
                val event = adapter.event
                val added = mentionedLogins(event.newPropertyValue as? String) - mentionedLogins(event.oldPropertyValue as? String)
                added.forEach { login ->
                    findUser(login)?.let { user -> onMention(user, event.target) }
                }
            }
    }

    private fun findUser(login: String): XdUser? = XdUser.filter { it.login eq login }.firstOrNull()

    companion object {
        /**
         * "@" not preceded by a word character or another "@", then the login; a trailing dot or
         * dash ends the sentence, not the login.
         */
        private val MENTION = Regex("(?<![\\w@])@([\\w.\\-]*\\w)")

        fun mentionedLogins(text: String?): Set<String> =
            text?.let { MENTION.findAll(it).map { match -> match.groupValues[1] }.toSet() } ?: emptySet()
    }
}
