// Stand-in for the host application's user watch rules (jetbrains.youtrack.persistent): the rules the user owns.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

val XdUser.watchRules: XdQuery<XdWatchRule>
    get() = XdWatchRule.query(XdWatchRule::owner eq this)
