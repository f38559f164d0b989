/*
 * Tests the REST resources for the analysis and sending durability settings. Admins turn analysis
 * off and back on and reset the sending counters; the read permission allows reading but not
 * changing, and a user without either permission cannot read the sending resource. Each call runs
 * as a given user through Rest.call, and analysis is always turned back on in finally so later
 * tests keep analyzing.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.youtrack.notifications.NotificationService
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.ForbiddenException

class DurabilityResourcesTest {
    /**
     * Getters, so each access resolves the resource bean from the host.
     */
    private val analysis get() = TestHost.bean<AnalysisDurabilityResources>("analysisDurabilityResources")
    private val sending get() = TestHost.bean<SendingDurabilityResources>("sendingDurabilityResources")
    /**
     * The host context is touched first so the admin user can be created; it gets both read and
     * update permissions.
     */
    private val admin = TestHost.context.let { Rest.user("ADMIN_READ_APP,ADMIN_UPDATE_APP") }

    @Test
    fun `admins switch a durability off and on and reset the sending one`() {
        val processor = TestHost.bean<DurabilityJobProcessor>("issueAnalysisDurabilityJobProcessor")
        try {
            // Turning analysis off stops the issue analysis processor, and the returned entity
            // reports it as disabled.
            val off = Rest.call(admin) { analysis.post(AnalysisDurability().apply { enabled = false }) as AnalysisDurability }
            assertTrue(processor.isStopped)
            assertFalse(Rest.call(admin) { off.enabled })
        } finally {
            // Re-enabled in finally so a failed assertion does not leave analysis stopped for
            // other tests.
            Rest.call(admin) { analysis.post(AnalysisDurability().apply { enabled = true }) }
        }
        assertFalse(processor.isStopped)

        Rest.call(admin) {
            // Queuing an unsent jabber message makes the last user-notification id run ahead of
            // the sent one.
            TestHost.bean<NotificationService>("notificationService").notifyInstantJabber(admin, "not sent yet")
            val before = sending.getEntity() as SendingDurability
            assertNotEquals(before.lastUserNotificationId, before.sentUserNotificationId)
            // A reset moves both sent ids up to the last ids, and the response reports reset as
            // false.
            val after = sending.post(SendingDurability().apply { reset = true }) as SendingDurability
            assertEquals(after.lastUserNotificationId, after.sentUserNotificationId)
            assertEquals(after.lastOpenNotificationId, after.sentOpenNotificationId)
            assertFalse(after.reset)
        }
    }

    @Test
    fun `changing needs the update permission, reading the read permission`() {
        // This user has the read permission only, so reading works while both posts are forbidden.
        val reader = Rest.user("ADMIN_READ_APP")
        Rest.call(reader) {
            assertTrue((analysis.getEntity() as AnalysisDurability).enabled)
            assertThrows<ForbiddenException> { analysis.post(AnalysisDurability().apply { enabled = false }) }
            assertThrows<ForbiddenException> { sending.post(SendingDurability().apply { reset = true }) }
        }
        // The forbidden post must leave the processor running.
        assertFalse(TestHost.bean<DurabilityJobProcessor>("issueAnalysisDurabilityJobProcessor").isStopped)
        // A user without admin permissions is refused even when only reading the sending resource.
        Rest.call(Rest.user()) {
            assertThrows<ForbiddenException> { sending.getEntity() }
        }
    }
}
