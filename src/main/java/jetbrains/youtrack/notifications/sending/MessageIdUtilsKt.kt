/*
 * Adds a persisted string property to issues that stores their email message ID.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlinx.dnq.xdStringProp

var XdIssue.emailMessageId by xdStringProp<XdIssue>()
