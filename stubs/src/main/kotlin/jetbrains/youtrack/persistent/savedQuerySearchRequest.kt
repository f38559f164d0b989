// Stand-in for the host application's saved search context (jetbrains.youtrack.persistent): the search request a saved search belongs to.
package jetbrains.youtrack.persistent

import kotlinx.dnq.xdLink1

var XdSavedQuery.searchRequest by xdLink1<XdSavedQuery, XdSearchRequest>(XdSearchRequest)
