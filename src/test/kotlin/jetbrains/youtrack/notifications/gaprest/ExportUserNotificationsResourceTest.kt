/*
 * Tests the REST export of stored notifications through the exportUserNotificationsResource bean.
 * Each test seeds jabber notifications with store, which runs the notification service in a
 * transaction and reads back the id of the newest XdUserNotification for that recipient. It then
 * calls export, which runs getAll under Rest.call with the given query parameters and unwraps
 * every element resource to its UserNotification. Assertions compare lists of local entity ids, so
 * the order that store returns is the expected export order. Each test reads TestHost.context
 * before creating any fixture.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.NotificationService
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.BadRequestException

class ExportUserNotificationsResourceTest {
    /**
     * A getter, so the bean is looked up from TestHost on every use, not once when the test
     * instance is built.
     */
    private val resource get() = TestHost.bean<ExportUserNotificationsResource>("exportUserNotificationsResource")

    /** Stores a jabber message for each text, as the host does; returns their ids. */
    private fun store(user: XdUser, vararg texts: String): List<Long> = texts.map { text ->
        Thread.sleep(2)
        // The 2 ms pause before each store keeps the timestamps of successive notifications apart;
        // the since test relies on that to leave out the first of three. The id read back is that
        // of the last notification for the user in query order.
        transactional {
            TestHost.bean<NotificationService>("notificationService").notifyInstantJabber(user, text)
            XdUserNotification.all().asSequence().last { it.recipient == user }.entity.id.localId
        }
    }

    /**
     * The pairs become request parameters of the proxied request. Each element resource is cast to
     * ReadOnlyEntityWithSubResources, and its entity to UserNotification. The runtime class may be
     * a subclass, as the uncompressed case shows.
     */
    private fun export(user: XdUser, vararg params: Pair<String, String>): List<UserNotification> = Rest.call(user, *params) {
        resource.getAll().map { (resource.getElementResource(it) as ReadOnlyEntityWithSubResources).getEntity() as UserNotification }.toList()
    }

    /**
     * The !! means every exported notification must carry a backing entity.
     */
    private fun ids(list: List<UserNotification>) = list.map { it.entity!!.id.localId }

    @Test
    fun `the caller's notifications of the last day, compressed or as plain text`() {
        TestHost.context
        val user = Rest.user()
        // ids[0] belongs to the caller and ids[1] to another user, so only ids[0] may come back.
        val ids = store(user, "first") + store(Rest.user(), "other")
        val exported = export(user)
        assertEquals(listOf(ids[0]), ids(exported))
        // Without parameters, the elements are exactly UserNotification. With uncompressed=true
        // they are UncompressedUserNotification, and their content is the stored text.
        assertEquals(UserNotification::class.java, exported.single().javaClass)
        val plain = export(user, "uncompressed" to "true").single()
        assertTrue(plain is UncompressedUserNotification)
        // content is read inside a transaction because it comes from the entity.
        assertEquals("first", transactional { plain.content })
    }

    @Test
    fun `since, sinceId and reverse select and order them`() {
        TestHost.context
        val user = Rest.user()
        val ids = store(user, "1", "2", "3")
        val second = transactional { XdUserNotification.all().asSequence().first { it.entity.id.localId == ids[1] }.timestamp }
        // since is inclusive: given the second notification's own timestamp, the export returns
        // the second and the third.
        assertEquals(ids.drop(1), ids(export(user, "since" to second.toString())))
        // sinceId is exclusive. With since=0 nothing is cut by time, and the first notification is
        // dropped by id.
        assertEquals(ids.drop(1), ids(export(user, "since" to "0", "sinceId" to ids[0].toString())))
        // reverse lists the newest first, and it combines with sinceId in the next check.
        assertEquals(ids.reversed(), ids(export(user, "reverse" to "true")))
        assertEquals(ids.drop(1).reversed(), ids(export(user, "reverse" to "true", "sinceId" to ids[0].toString())))
    }

    @Test
    fun `all gives everyone's notifications to admins only`() {
        TestHost.context
        val admin = Rest.user("ADMIN_READ_APP,READ_HIDDEN_STUFF")
        val reader = Rest.user("ADMIN_READ_APP")
        val others = store(Rest.user(), "other")
        // "True" with a capital letter is accepted as a flag value.
        assertTrue(ids(export(admin, "all" to "True")).containsAll(others))
        // Without all, even an admin only gets their own notifications, and this admin has none.
        assertEquals(emptyList<Long>(), ids(export(admin)))
        // ADMIN_READ_APP alone is not enough: without READ_HIDDEN_STUFF, all=true yields an empty
        // list.
        assertEquals(emptyList<Long>(), ids(export(reader, "all" to "true")))
    }

    @Test
    fun `a bad number is 400, REST notifications off give nothing`() {
        TestHost.context
        val user = Rest.user()
        store(user, "kept")
        // A non-numeric since and a 20-digit sinceId both give 400; the 20-digit value is above
        // Long.MAX_VALUE, so it cannot be parsed as a Long.
        for (param in listOf("since" to "yesterday", "sinceId" to "99999999999999999999")) {
            assertEquals(400, assertThrows<BadRequestException> { export(user, param) }.response.status)
        }
        // With REST notifications disabled, the export is empty even though the user has one
        // stored. The finally block switches the setting back for later tests.
        xdNotificationsConfig.enableRestNotifications = false
        try {
            assertEquals(emptyList<Long>(), ids(export(user)))
        } finally {
            xdNotificationsConfig.enableRestNotifications = true
        }
    }
}
