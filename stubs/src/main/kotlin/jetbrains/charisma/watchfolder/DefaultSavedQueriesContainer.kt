// Stand-in for the host application's predefined saved searches (jetbrains.charisma.watchfolder): "reported by me" and "assigned to me",
// found by their server-locale name and query, or created for the "root" user (created too when missing).
package jetbrains.charisma.watchfolder

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSearchRequest
import jetbrains.youtrack.persistent.searchRequest
import kotlinx.dnq.query.asSequence

class DefaultSavedQueryProvider(private val nameKey: String, private val query: String) {
    val orCreateSavedQuery: XdSavedQuery
        get() {
            val name = localizer.localizedMsgInServerLocale(nameKey)
            return XdSavedQuery.all().asSequence().firstOrNull { it.name == name && it.query == query } ?: run {
                val root = XdUser.all().asSequence().firstOrNull { it.login == "root" } ?: XdUser.new { login = "root" }
                val request = root.searchRequest ?: XdSearchRequest.new { owner = root }.also { root.searchRequest = it }
                XdSavedQuery.new {
                    this.name = name
                    this.query = this@DefaultSavedQueryProvider.query
                    owner = root
                    searchRequest = request
                }
            }
        }
}

class DefaultSavedQueriesContainer {
    val defaultSavedQueryProviders = listOf(
        DefaultSavedQueryProvider("youtrack.savedsearch.reported_by_me.name", "reporter: me"),
        DefaultSavedQueryProvider("youtrack.savedsearch.assigned_to_me.name", "assignee: me")
    )
}
