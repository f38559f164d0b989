// Stand-in for the host application's `me` analysis of a search query (jetbrains.charisma.parser.search): which users the query can match
// an issue for when it says `reporter: me` or `assignee: me`; any user when it does not.
package jetbrains.charisma.parser.search

import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.SearchField
import jetbrains.youtrack.api.parser.SearchParseResult
import jetbrains.youtrack.api.parser.assigneeOf
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

class MeUserData(private val users: Set<XdUser>?) {
    fun hasUser(user: XdUser): Boolean = users == null || user in users

    fun filterWatchRules(rules: XdQuery<XdWatchRule>): XdQuery<XdWatchRule> =
        if (users == null) rules else rules.asSequence().filter { hasUser(it.owner) }.map { it.entity }.toList().asQuery(XdWatchRule)
}

class MeUserAnalyzer {
    fun getMeData(parseResult: IParseResult, issue: XdIssue): MeUserData {
        val terms = (parseResult as? SearchParseResult)?.terms ?: return MeUserData(null)
        var users: Set<XdUser>? = null
        for ((field, fieldTerms) in terms.groupBy { it.field }) {
            // A field constrains `me` only when every value given for it is `me`.
            if (fieldTerms.any { !it.isMe }) continue
            val value = when (field) {
                SearchField.REPORTER -> issue.reporter
                SearchField.ASSIGNEE -> assigneeOf(issue)
                else -> continue
            }
            val candidates = setOfNotNull(value)
            users = users?.intersect(candidates) ?: candidates
        }
        return MeUserData(users)
    }
}
