/*
 * Creates users, projects and issues for the tests, each in its own transaction. Names are made
 * unique by one shared counter, so tests can share a single store without clashing.
 */
package jetbrains.youtrack.notifications

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.toList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host data the tests make, as the host would: users, projects and issues with unique names, since all tests share
 * one store.
 */
object Fixtures {
    private val counter = AtomicInteger()

    /**
     * The counter is shared across prefixes: a first unique("user") gives user1, and a following
     * unique("P") gives P2.
     */
    fun unique(prefix: String) = "$prefix${counter.incrementAndGet()}"

    fun user(login: String = unique("user"), init: XdUser.() -> Unit = {}): XdUser = transactional {
        XdUser.new { this.login = login; email = "$login@localhost"; init() }
    }

    fun project(shortName: String = unique("P")): XdProject = transactional {
        XdProject.new { name = shortName; this.shortName = shortName }
    }

    fun issue(project: XdProject, reporter: XdUser, summary: String = "Summary", init: XdIssue.() -> Unit = {}): XdIssue =
        transactional {
            // Scans all issues and counts those in this project, then adds one, so a project's
            // first issue gets number 1.
            val number = XdIssue.all().toList().count { it.project == project } + 1L
            val now = System.currentTimeMillis()
            XdIssue.new {
                this.project = project
                this.reporter = reporter
                this.summary = summary
                numberInProject = number
                created = now
                updated = now
                init()
            }
        }
}
