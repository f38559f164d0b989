// Stand-in for the host application's search query parser (jetbrains.youtrack.api.parser): a small syntax of `project:`, `reporter:` and
// `assignee:` with a value (`me` for the user the query is evaluated for), #Resolved, #Unresolved and plain words looked up in the summary;
// anything else is a parse error. Terms on the same field match any of their values, different fields and words must all match.
package jetbrains.youtrack.api.parser

import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence

class Parser {
    fun parse(scope: Entity?, query: String, context: Context): IParseResult {
        val terms = mutableListOf<SearchTerm>()
        val errors = mutableListOf<ParseError>()
        val tokens = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i++]
            val colon = token.indexOf(':')
            when {
                token.equals("#Resolved", ignoreCase = true) -> terms += SearchTerm(SearchField.RESOLVED, "true")
                token.equals("#Unresolved", ignoreCase = true) -> terms += SearchTerm(SearchField.RESOLVED, "false")
                colon >= 0 -> {
                    val name = token.substring(0, colon)
                    val field = SearchField.values().firstOrNull { it.key != null && it.key.equals(name, ignoreCase = true) }
                    var value = token.substring(colon + 1)
                    if (value.isEmpty() && i < tokens.size) value = tokens[i++]
                    when {
                        field == null -> errors += ParseError("Unknown field: $name")
                        value.isEmpty() -> errors += ParseError("Missing value for field: $name")
                        else -> terms += SearchTerm(field, value)
                    }
                }
                token.startsWith("#") || token.contains('{') || token.contains('}') -> errors += ParseError("Unknown search term: $token")
                else -> terms += SearchTerm(SearchField.WORD, token)
            }
        }
        return SearchParseResult(terms, errors)
    }
}

enum class SearchField(val key: String?) {
    PROJECT("project"), REPORTER("reporter"), ASSIGNEE("assignee"), RESOLVED(null), WORD(null)
}

class SearchTerm(val field: SearchField, val value: String) {
    val isMe: Boolean get() = (this.field == SearchField.REPORTER || this.field == SearchField.ASSIGNEE) && value.equals("me", ignoreCase = true)
}

class SearchParseResult(val terms: List<SearchTerm>, private val syntaxErrors: List<ParseError>) : IParseResult {

    override fun getParseErrors(context: Context, user: XdUser): Iterable<ParseError> {
        val errors = syntaxErrors.toMutableList()
        for (term in terms) {
            when (term.field) {
                SearchField.PROJECT -> if (findProject(term.value) == null) errors += ParseError("Unknown project: ${term.value}")
                SearchField.REPORTER, SearchField.ASSIGNEE ->
                    if (!term.isMe && findUser(term.value) == null) errors += ParseError("Unknown user: ${term.value}")
                else -> {}
            }
        }
        return errors
    }

    override fun matchesIssue(issue: XdIssue, context: Context, user: XdUser): Boolean {
        if (syntaxErrors.isNotEmpty()) return false
        return terms.groupBy { it.field }.all { (field, fieldTerms) ->
            if (field == SearchField.WORD) fieldTerms.all { matches(it, issue, user) } else fieldTerms.any { matches(it, issue, user) }
        }
    }

    private fun matches(term: SearchTerm, issue: XdIssue, user: XdUser): Boolean = when (term.field) {
        SearchField.PROJECT -> issue.project == findProject(term.value)
        SearchField.REPORTER -> issue.reporter == (if (term.isMe) user else findUser(term.value))
        SearchField.ASSIGNEE -> assigneeOf(issue).let { it != null && it == (if (term.isMe) user else findUser(term.value)) }
        SearchField.RESOLVED -> issue.isResolved == term.value.toBoolean()
        SearchField.WORD -> issue.summary?.contains(term.value, ignoreCase = true) == true
    }
}

private fun findProject(name: String): XdProject? =
    XdProject.all().asSequence().firstOrNull { it.shortName.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }

private fun findUser(login: String): XdUser? = XdUser.all().asSequence().firstOrNull { it.login.equals(login, ignoreCase = true) }

/**
 * The user held by the issue project's Assignee field, null when the field is missing or empty.
 */
fun assigneeOf(issue: XdIssue): XdUser? =
    issue.project.sortedFields.asSequence().firstOrNull { it.prototype.name == issueAssignee.nonLocalizedFieldName }
        ?.prototype?.getValue(issue) as? XdUser
