/*
 * Tests the lookups of NotificationPool. The first test uses the pool bean and its two digest case
 * beans. The second builds a local pool that adds a case sharing the issue templates with fewer
 * variables, to check that available variables are the intersection over the cases using a
 * template.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.cluster.DigestClusterNotificationCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotificationPoolTest {
    private val pool = TestHost.bean<NotificationPool>("notificationPool")
    private val issueCase = TestHost.bean<DigestIssueNotificationCase>("digestIssueNotificationCase")
    private val clusterCase = TestHost.bean<DigestClusterNotificationCase>("digestClusterNotificationCase")

    @Test
    fun `the pool lists the templates, groups and cases of the case beans`() {
        // Six names: subject, body and jabber for each of issue_digest and cluster_digest.
        val files = listOf("issue_digest", "cluster_digest").flatMap { p -> listOf("subject", "body", "jabber").map { "${p}_$it.ftl" } }
        assertTrue(pool.allTemplates.map { it.fileName }.containsAll(files), pool.allTemplates.toString())
        assertTrue(pool.findSubgroups().containsAll(listOf(issueCase, clusterCase)))
        // The cluster case has an email group with subject then body, and a jabber group holding
        // the jabber template.
        assertEquals(listOf("email" to listOf("cluster_digest_subject.ftl", "cluster_digest_body.ftl"), "jabber" to listOf("cluster_digest_jabber.ftl")),
            pool.findSubgroups(clusterCase).map { group -> group.name to group.templates.map { it.fileName } })
        assertSame(clusterCase, pool.findNotificationCase("cluster_digest_jabber.ftl"))
        assertSame(issueCase, pool.findNotificationCaseByName("IssueDigest"))
        assertEquals(listOf(issueCase), pool.findNotificationCasesUsing("issue_digest_body.ftl"))
        // The cluster body offers the issue case's variables plus clusterRootNotificationProperty.
        assertEquals(issueCase.availableVariables + clusterRootNotificationProperty, pool.findAvailableVariables("cluster_digest_body.ftl"))
    }

    @Test
    fun `a template offers the variables common to all cases using it, none when no case uses it`() {
        // It shares the "issue_digest" prefix, so it uses the same templates as issueCase but
        // offers only header and cluster root.
        val narrow = object : DigestIssueNotificationCase("Narrow", "t", "NA", "issue_digest") {
            override val availableVariables = setOf(headerNotificationProperty, clusterRootNotificationProperty)
        }
        val local = NotificationPool().apply { cases = listOf(issueCase, clusterCase, narrow) }
        // Cases are returned in the pool's order, and both use the issue jabber template.
        assertEquals(listOf(issueCase, narrow), local.findNotificationCasesUsing("issue_digest_jabber.ftl"))
        // Intersecting issueCase's variables with {header, clusterRoot} leaves only header.
        assertEquals(setOf(headerNotificationProperty), local.findAvailableVariables("issue_digest_subject.ftl"))
        // Only clusterCase uses this template, so its own variables come back.
        assertEquals(clusterCase.availableVariables, local.findAvailableVariables("cluster_digest_jabber.ftl"))
        // A template that no case uses offers an empty set.
        assertEquals(emptySet<Any>(), local.findAvailableVariables("unknown.ftl"))
    }
}
