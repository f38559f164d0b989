/*
 * Tests the digest issue analyzer end to end: each test builds users, issues and watch rules with
 * Fixtures and Changes, records changes, runs Changes.analyze once, and asserts who received a
 * notification and what the stored notification says. Recipients are compared as sets, and headers
 * and reasons are read back through notificationsDataMapper in a transaction. The cases cover tag
 * and mention notification, header choice, access loss, muted threads, saved searches that fail to
 * parse, duplicate clusters, and the header for each kind of change. Every test creates fresh
 * users and issues, so the results of other tests in the shared host do not affect its sets.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.issue.customFieldCategory
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.category.issue.issueDeletedCategory
import jetbrains.youtrack.event.category.issue.issueResolvedCategory
import jetbrains.youtrack.event.category.issue.issueVisibilityCategory
import jetbrains.youtrack.event.category.issue.starCategory
import jetbrains.youtrack.event.category.issue.summaryCategory
import jetbrains.youtrack.event.category.issue.tagsCategory
import jetbrains.youtrack.event.category.issue.votersCategory
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.cluster.DigestClusterNotificationCase
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSearchRequest
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.searchRequest
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DigestIssueAnalyzerJobTest {
    /**
     * Touching the context starts the shared test host before any fixture or bean is used.
     */
    init { TestHost.context }

    /**
     * Watch-rule mask for comment posts, combined with other masks below by bitwise or.
     */
    private val comment = RuleType.NOTIFY_ON_COMMENT_POST.mask

    /**
     * Keyed by recipient; if one recipient got two notifications for the issue, only the last is
     * kept.
     */
    private fun told(issue: XdIssue): Map<XdUser, XdUserNotification> = Changes.notifications(issue).associateBy { it.recipient }

    /**
     * Reads the stored notification data back and returns its header property, for example
     * "Tagged" or "Commented".
     */
    private fun header(n: XdUserNotification) = transactional { notificationsDataMapper.read(n)[headerNotificationProperty] }

    @Test
    fun `a recorded change tells the tag watcher and the mentioned user, not the author`() {
        // The author's tag with tag and comment rules is on the issue, yet the author is not
        // expected among recipients; only the watcher, whose tag the author adds, and the user
        // mentioned in the comment are.
        val (author, watcher, mentioned) = List(3) { Fixtures.user() }
        val issue = Fixtures.issue(Fixtures.project(), author)
        Changes.watchedTag(author, RuleType.NOTIFY_ON_TAG.mask or comment, issue)
        Changes.tag(issue, author, Changes.watchedTag(watcher, RuleType.NOTIFY_ON_TAG.mask))
        Changes.comment(issue, author, "Please look, @${mentioned.login}")
        Changes.analyze()

        val told = told(issue)
        assertEquals(setOf(watcher, mentioned), told.keys)
        transactional {
            // Each recipient's reason must hold exactly one subreason type: the tag rule for the
            // watcher and the mention for the mentioned user.
            assertEquals("[tag]", notificationsDataMapper.readReason(told.getValue(watcher))!!.subreasons.map { it.type }.toString())
            assertEquals("[@mention]", notificationsDataMapper.readReason(told.getValue(mentioned))!!.subreasons.map { it.type }.toString())
            assertTrue(notificationsDataMapper.readRaw(told.getValue(mentioned), XdUserNotification::content)!!.contains("Please look"))
        }
        // The watcher is notified of the tag event only, so its header is "Tagged"; the mentioned
        // user sees the comment, so "Commented".
        assertEquals("Tagged", header(told.getValue(watcher)))
        assertEquals("Commented", header(told.getValue(mentioned)))
    }

    @Test
    fun `the header is the first of Created, Commented, Tagged that the recipient sees, own changes when the profile asks`() {
        val (author, w1, w2) = List(3) { Fixtures.user() }
        // Turning on own-change notifications lets the author appear as a recipient of the updated
        // issue through its own comment-rule tag.
        transactional { userProfileService.getNotificationsProfile(author).isNotifyOnOwnChanges = true }
        val created = Fixtures.issue(Fixtures.project(), author)
        val updated = Fixtures.issue(Fixtures.project(), author)
        Changes.watchedTag(w1, RuleType.NOTIFY_ON_NEW_ISSUE.mask or comment, created)
        Changes.watchedTag(author, comment, updated)
        // The creation event is recorded by hand, followed by a comment, so w1 can see both a
        // creation and a comment; the expected header is "Created" because that comes first.
        transactional { Changes.record(created, author, issueCreatedCategory, "issues", XdEventType.ADD) }
        Changes.comment(created, author, "first")
        Changes.comment(updated, author, "more")
        // w2's tag with tag and comment rules is added in the same batch as the comment, so w2
        // sees both; "Commented" ranks before "Tagged" and wins.
        Changes.tag(updated, author, Changes.watchedTag(w2, RuleType.NOTIFY_ON_TAG.mask or comment))
        Changes.analyze()

        assertEquals("Created", header(told(created).getValue(w1)))
        assertEquals(setOf(w2, author), told(updated).keys)
        assertEquals("Commented", header(told(updated).getValue(w2)))
    }

    @Test
    fun `who loses access gets a last notification, who can read neither state none even when mentioned`() {
        val (author, watcher, outsider) = List(3) { Fixtures.user() }
        // The issue is readable only by the listed users, so removing the watcher below takes its
        // access away.
        val issue = Fixtures.issue(Fixtures.project(), author) { permittedUser.add(author); permittedUser.add(watcher) }
        Changes.watchedTag(watcher, RuleType.NOTIFY_ON_ISSUE_UPDATE.mask, issue)
        transactional {
            // Access is removed in the same transaction that records the visibility event, with
            // the watcher as the removed link.
            issue.permittedUser.remove(watcher)
            Changes.record(issue, author, issueVisibilityCategory, "permittedUser", removed = listOf(watcher.entity))
        }
        // The outsider is mentioned but was never permitted, so it can read neither the old nor
        // the new state and gets nothing.
        Changes.comment(issue, author, "@${outsider.login} see")
        Changes.analyze()

        val told = told(issue)
        assertEquals(setOf(watcher), told.keys)
        // The watcher's single notification must carry the last-notification flag, marking it as
        // the final one before losing access.
        assertEquals(true, transactional { notificationsDataMapper.read(told.getValue(watcher))[lastNotificationNotificationProperty] })
    }

    @Test
    fun `a muted thread tells nobody but the mentioned`() {
        val (author, watcher, mentioned) = List(3) { Fixtures.user() }
        val issue = Fixtures.issue(Fixtures.project(), author)
        Changes.watchedTag(watcher, comment, issue)
        // Both users mute the issue; the comment-rule watcher is then silent while the mention
        // still reaches the mentioned user.
        transactional { listOf(watcher, mentioned).forEach { userProfileService.getNotificationsProfile(it).muteThread(issue) } }
        Changes.comment(issue, author, "@${mentioned.login} muted?")
        Changes.analyze()

        assertEquals(setOf(mentioned), told(issue).keys)
    }

    @Test
    fun `a saved search that fails to parse tells nobody, the next one still runs`() {
        val (author, broken, fine) = List(3) { Fixtures.user() }
        val project = Fixtures.project()
        val issue = Fixtures.issue(project, author)
        transactional {
            // The first owner's query is one the test expects not to parse, the second selects the
            // project; each owner gets its own search request and a saved query with a comment
            // watch rule.
            for ((owner, query) in listOf(broken to "#Bogus{", fine to "project: ${project.shortName}")) {
                // The saved query is attached to the owner's search request, which appears to be
                // how analysis finds the owner's saved searches.
                val request = XdSearchRequest.new { this.owner = owner }.also { owner.searchRequest = it }
                XdSavedQuery.new { name = query; this.owner = owner; this.query = query; searchRequest = request }
                    .watchRules.add(XdWatchRule.new { mask = comment; this.owner = owner })
            }
        }
        Changes.comment(issue, author, "text")
        Changes.analyze()

        // Only the owner of the parsing query is told, so a failing query stops only its own rule
        // and not later ones.
        assertEquals(setOf(fine), told(issue).keys)
        assertEquals("[savedSearch]", transactional { notificationsDataMapper.readReason(told(issue).getValue(fine))!!.subreasons.map { it.type }.toString() })
    }

    @Test
    fun `a change of a duplicate tells the root's watcher through the cluster case`() {
        val (author, watcher) = List(2) { Fixtures.user() }
        val project = Fixtures.project()
        val root = Fixtures.issue(project, author)
        val duplicate = Fixtures.issue(project, author)
        transactional {
            // The duplicate relation is linked in both directions, making root the cluster root of
            // duplicate.
            duplicate.entity.addLink("duplicates", root.entity)
            root.entity.addLink("is duplicated by", duplicate.entity)
            // Cluster notifications are opt-in per user; without this flag the watcher would not
            // be reached through the duplicate.
            userProfileService.getNotificationsProfile(watcher).isDuplicateClusterNotificationsEnabled = true
        }
        Changes.watchedTag(watcher, comment, root)
        Changes.comment(duplicate, author, "same here")
        Changes.analyze()

        // The watcher only watches root, yet receives a notification about the comment on the
        // duplicate.
        val n = told(duplicate).getValue(watcher)
        transactional {
            // The notification must come from the cluster case bean, point at root as its cluster,
            // and give "cluster" as its cluster reason type.
            assertEquals(TestHost.bean<DigestClusterNotificationCase>("digestClusterNotificationCase").name, n.caseName)
            assertEquals(root, n.cluster)
            assertEquals("cluster", notificationsDataMapper.readReason(n)!!.clusterReason!!.type)
        }
    }

    @Test
    fun `a change of the root tells the duplicates' reporters who can read it`() {
        val (author, reader, outsider) = List(3) { Fixtures.user() }
        val project = Fixtures.project()
        // Only the author and reader may read root; the outsider's duplicate is linked to root but
        // root stays hidden from the outsider.
        val root = Fixtures.issue(project, author) { permittedUser.add(author); permittedUser.add(reader) }
        transactional {
            // Each reporter gets its own duplicate of root, cluster notifications enabled, and a
            // "reporter: me" saved query with a comment rule.
            for (reporter in listOf(reader, outsider)) {
                val duplicate = Fixtures.issue(project, reporter)
                duplicate.entity.addLink("duplicates", root.entity)
                root.entity.addLink("is duplicated by", duplicate.entity)
                userProfileService.getNotificationsProfile(reporter).isDuplicateClusterNotificationsEnabled = true
                val request = XdSearchRequest.new { owner = reporter }.also { reporter.searchRequest = it }
                XdSavedQuery.new { name = "Reported by me"; owner = reporter; query = "reporter: me"; searchRequest = request }
                    .watchRules.add(XdWatchRule.new { mask = comment; owner = reporter })
            }
        }
        Changes.comment(root, author, "root changed")
        Changes.analyze()

        // Only the reader is told about the root comment; the outsider is excluded for lacking
        // read access to root.
        assertEquals(setOf(reader), told(root).keys)
    }

    @Test
    fun `the header names the kind of change, Assigned for the new assignee, a star counts as a tag, a banned user gets none`() {
        // Mask for general issue updates, used by several rows below.
        val update = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
        // The summary change is shared by the "Updated" row and the banned-user row; the third
        // parameter (the watcher) is ignored.
        val summary: (XdIssue, XdUser, XdUser) -> Unit = { i, a, _ ->
            i.summary = "New"
            Changes.record(i, a, summaryCategory, "summary", old = "Summary", new = "New")
        }
        // header for watcher w, mask of w's tag (0: none), change of issue i by a
        val rows = listOf<Triple<String?, Int, (XdIssue, XdUser, XdUser) -> Unit>>(
            Triple("Assigned", update or comment) { i, a, w ->
                val field = XdCustomFieldPrototype.new { name = "Assignee"; typeName = "user" }
                // Binding the prototype to the issue's project makes the Assignee field exist
                // there before it is set.
                XdProjectCustomField.new { project = i.project; prototype = field }
                field.setValue(i, w)
                // The custom-field event uses the field's id as the member name and the new
                // assignee as the added link; the comment after it does not change the expected
                // "Assigned" header.
                Changes.record(i, a, customFieldCategory, field.xdId, added = listOf(w.entity))
                Changes.comment(i, a, "yours")
            },
            Triple("Resolved", RuleType.NOTIFY_ON_ISSUE_RESOLVE.mask) { i, a, _ ->
                i.resolved = 1L
                // Resolution is set and recorded with its new value; only the resolve rule is on
                // the watcher's tag.
                Changes.record(i, a, issueResolvedCategory, "resolved", new = 1L)
            },
            Triple("Voted", RuleType.NOTIFY_ON_VOTE.mask) { i, a, _ ->
                Changes.record(i, a, votersCategory, "voters", added = listOf(a.entity))
            },
            Triple("Untagged", RuleType.NOTIFY_ON_UNTAG.mask) { i, a, _ ->
                val tag = i.tags.first().also { i.tags.remove(it) }
                // The tag removed is the issue's first tag, which in this row is the watcher's own
                // untag-rule tag put on by watchedTag before the change.
                Changes.record(i, a, tagsCategory, "tags", removed = listOf(tag.entity))
            },
            Triple("Updated", update, summary),
            Triple("Deleted", update) { i, a, _ ->
                i.deleted = true
                // Deletion is recorded as a change from false to true and is expected to give the
                // header "Deleted".
                Changes.record(i, a, issueDeletedCategory, "deleted", old = false, new = true)
            },
            Triple("Tagged", 0) { i, a, w ->
                val star = XdIssueTag.new { name = "Star"; owner = w }
                star.watchRules.add(XdWatchRule.new { mask = RuleType.NOTIFY_ON_TAG.mask; owner = w })
                i.tags.add(star)
                Changes.record(i, a, starCategory, "tags", added = listOf(star.entity))
            },
            Triple(null, update) { i, a, w -> w.banned = true; summary(i, a, w) }
        ).map { (header, mask, change) ->
            val (author, watcher) = List(2) { Fixtures.user() }
            // Each row gets its own author, watcher, project and issue, so the rows cannot notify
            // one another.
            val issue = Fixtures.issue(Fixtures.project(), author)
            if (mask != 0) Changes.watchedTag(watcher, mask, issue)
            // The whole change for a row runs in one transaction, so its entity edits and events
            // commit together.
            transactional { change(issue, author, watcher) }
            Triple(header, issue, watcher)
        }
        // A single analysis pass serves all rows at once.
        Changes.analyze()

        // Compares the expected headers in row order, with null wherever the watcher received
        // nothing.
        assertEquals(rows.map { it.first }, rows.map { (_, issue, watcher) -> told(issue)[watcher]?.let { header(it) } })
    }
}
