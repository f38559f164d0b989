// Stand-in for the host application's current search context of a user (jetbrains.youtrack.persistent): null until set.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.xdLink0_1

var XdUser.searchRequest by xdLink0_1<XdUser, XdSearchRequest>(XdSearchRequest)
