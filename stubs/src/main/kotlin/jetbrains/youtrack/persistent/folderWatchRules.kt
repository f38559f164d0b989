// Stand-in for the host application's folder watch rules (jetbrains.youtrack.persistent): the watchRules link of a tag or saved search.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import kotlinx.dnq.xdLink0_N

val XdIssueFolder.watchRules by xdLink0_N<XdIssueFolder, XdWatchRule>(XdWatchRule)
