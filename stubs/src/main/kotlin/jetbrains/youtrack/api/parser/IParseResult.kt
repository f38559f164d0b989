// Stand-in for the host application's parsed search query (jetbrains.youtrack.api.parser): its errors and whether an issue matches it for a user.
package jetbrains.youtrack.api.parser

import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

interface IParseResult {
    fun getParseErrors(context: Context, user: XdUser): Iterable<ParseError>?

    fun matchesIssue(issue: XdIssue, context: Context, user: XdUser): Boolean
}
