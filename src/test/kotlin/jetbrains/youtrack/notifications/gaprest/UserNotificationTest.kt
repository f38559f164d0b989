/*
 * Tests a single UserNotification wrapped from its entity with XodusDatabase.wrap. The first test
 * checks that getActivities returns only the events that the notification's reason covers. The
 * second checks read, update and delete rights for other users, for admins and for the recipient.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.NotificationService
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.ForbiddenException

class UserNotificationTest {
    @Test
    fun `activities are the notified events the reason covers`() {
        TestHost.context
        val author = Rest.user()
        val watcher = Rest.user()
        val issue = Fixtures.issue(Fixtures.project(), author)
        // The watcher's tag rule has only the NOTIFY_ON_TAG mask.
        val tag = Changes.watchedTag(watcher, RuleType.NOTIFY_ON_TAG.mask)
        val tagged = Changes.tag(issue, author, tag)
        // The comment is an event on the same issue, but the tag rule does not cover it, so it
        // must not appear among the activities.
        Changes.comment(issue, author, "A comment the tag rule does not cover")
        Changes.analyze()

        // single asserts that the watcher got exactly one notification for the issue.
        val notification = transactional { Changes.notifications(issue).single { it.recipient == watcher }.entity }
        val activities = Rest.call(watcher) {
            // The wrap runs inside Rest.call with the watcher as the current user.
            XodusDatabase.wrap(UserNotification::class.java, notification).getActivities().map { it.event.entity }
        }
        assertEquals(listOf(tagged.entity), activities)
    }

    @Test
    fun `only the recipient reads it and marks it read, nobody deletes it`() {
        TestHost.context
        val recipient = Rest.user()
        val notification = transactional {
            TestHost.bean<NotificationService>("notificationService").notifyInstantJabber(recipient, "read me")
            XdUserNotification.all().asSequence().last { it.recipient == recipient }.entity
        }
        val sent = UserNotification().apply { read = true }
        // Another user reading the entity through ReadOnlyEntityWithSubResources gets
        // ForbiddenException.
        Rest.call(Rest.user()) {
            val entity = ReadOnlyEntityWithSubResources(XodusDatabase.wrap(UserNotification::class.java, notification))
            assertThrows<ForbiddenException> { entity.getEntity() }
        }
        // Even with admin read and update permissions, a POST is forbidden and canDelete is false.
        Rest.call(Rest.user("ADMIN_READ_APP,ADMIN_UPDATE_APP")) {
            val target = XodusDatabase.wrap(UserNotification::class.java, notification)
            assertThrows<ForbiddenException> { Rest.post(target, sent) }
            assertFalse(target.canDelete())
        }
        // The recipient may post read=true, but canDelete is still false for them.
        Rest.call(recipient) {
            val target = XodusDatabase.wrap(UserNotification::class.java, notification)
            assertFalse(target.canDelete())
            Rest.post(target, sent)
        }
        // The read flag is checked on the stored entity, in a new transaction.
        assertTrue(transactional { XdUserNotification.all().asSequence().first { it.entity == notification }.read })
    }
}
