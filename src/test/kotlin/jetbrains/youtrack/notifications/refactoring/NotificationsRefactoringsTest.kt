/*
 * Tests the notification refactorings held by the RefactoringList bean. It checks that the start
 * applied them, that a parameter given as a system property overrides the default and applies
 * again on every start, and how the durability cleanup picks its new epoch. Each test changes
 * shared persistent configuration or durability state inside one transaction and puts it back in a
 * finally block, since all tests share the TestHost store.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.event.category.issue.summaryCategory
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotificationsRefactoringsTest {
    /**
     * Fetched from the context anew on each access.
     */
    private val refactorings get() = TestHost.context.getBean(RefactoringList::class.java).refactorings
    /**
     * single() throws if the list holds no refactoring of type T or more than one.
     */
    private inline fun <reified T : XdRefactoring> refactoring() = refactorings.filterIsInstance<T>().single()

    @Test
    fun `the start applies each refactoring once, the granular scheme one while its flag is off`() {
        val flag = TestHost.bean<FeatureFlag>("enableGranularSchemeFeatureFlag")
        transactional {
            // Apart from the granular scheme refactoring, exactly three must be marked applied
            // after the start.
            val applied = refactorings.filter { it !is RefactoringDisableGranularScheme }
            assertEquals(3, applied.size)
            assertTrue(applied.all { it.isRefactoringApplied(it.name) })
            // With persistent notifications off and the deprecated scheme on, running each
            // refactoring whose shouldApply holds must leave the first off, because the applied
            // ones don't ask again, and turn the second off.
            xdNotificationsConfig.enablePersistentNotifications = false
            XdNotificationManagement.get().useDeprecatedNotificationScheme = true
            try {
                for (refactoring in refactorings) {
                    if (refactoring.shouldApply()) refactoring.apply()
                }
                assertFalse(xdNotificationsConfig.enablePersistentNotifications)
                assertFalse(XdNotificationManagement.get().useDeprecatedNotificationScheme)
                // Once the flag is on, the granular scheme refactoring must stop asking to apply.
                flag.isEnabled = true
                assertFalse(refactoring<RefactoringDisableGranularScheme>().shouldApply())
            } finally {
                flag.isEnabled = false
                xdNotificationsConfig.enablePersistentNotifications = true
            }
        }
    }

    @Test
    fun `a parameter wins over the default and is applied again on every start`() {
        // Each case holds a refactoring, the parameter whose first key is set as a system
        // property, and a reader for the flag it drives.
        val cases = listOf(
            Triple(refactoring<RefactoringTurnOnPersistentNotifications>(), ConfigurationParameter.ENABLE_PERSISTENT_NOTIFICATIONS) { xdNotificationsConfig.enablePersistentNotifications },
            Triple(refactoring<RefactoringTurnOnNotificationRest>(), ConfigurationParameter.ENABLE_NOTIFICATION_REST) { xdNotificationsConfig.enableRestNotifications }
        )
        transactional {
            for ((refactoring, parameter, enabled) in cases) {
                try {
                    // false then true, so each value must come from apply and can't be left over
                    // from the previous round.
                    for (value in listOf(false, true)) {
                        System.setProperty(parameter.key[0], value.toString())
                        // While the property is set, shouldApply holds even though the start
                        // already applied the refactoring.
                        assertTrue(refactoring.shouldApply())
                        refactoring.apply()
                        assertEquals(value, enabled())
                    }
                } finally {
                    System.clearProperty(parameter.key[0])
                }
                // With the property cleared, the refactoring no longer asks to apply.
                assertFalse(refactoring.shouldApply())
            }
        }
    }

    @Test
    fun `the durability cleanup starts from the newest event when not initiated or too far behind, else from the last processed`() {
        val author = Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), author)
        val cleanup = refactoring<RefactoringCleanupLinksInDurability>()
        transactional {
            // Two events made in this order; last is the local id of the second, the newer one.
            val (released, event) = List(2) {
                XdRealEvent.new {
                    this.author = author.entity; container = issue.entity; target = issue.entity
                    category = summaryCategory; memberName = "summary"; timestamp = System.currentTimeMillis()
                }
            }
            val last = event.entityId.localId
            val durability = XdNotificationDurability.get()
            // The cleanup empties both link lists, so the epoch and their contents are saved for
            // the finally block.
            val saved = Triple(durability.epochalEventId, durability.startedMergeBegins.toList(), durability.releasedMergeEnds.toList())
            // Sets an epoch, links event as a started merge begin and optionally releasedEnd as a
            // released merge end, runs the cleanup, checks both lists ended empty and returns the
            // epoch it left.
            fun epochAfterCleanup(epoch: Long, releasedEnd: XdRealEvent? = null): Long {
                durability.epochalEventId = epoch
                durability.startedMergeBegins.add(event)
                releasedEnd?.let { durability.releasedMergeEnds.add(it) }
                cleanup.apply()
                assertTrue(durability.startedMergeBegins.toList().isEmpty() && durability.releasedMergeEnds.toList().isEmpty())
                return durability.epochalEventId
            }
            try {
                // Traced cases: not initiated jumps to last; last - 499 is kept; last - 900 with a
                // released merge end ends at last - 1; last - 500 is too far behind and jumps to
                // last.
                assertEquals(last, epochAfterCleanup(RefactoringCleanupLinksInDurability.OBSOLETE_NOT_INITIATED_ID))
                assertEquals(last - 499, epochAfterCleanup(last - 499))
                assertEquals(last - 1, epochAfterCleanup(last - 900, released))
                assertEquals(last, epochAfterCleanup(last - 500))
            } finally {
                // Puts back the saved epoch and links; the cleanup's own clearing left the lists
                // empty.
                durability.epochalEventId = saved.first
                saved.second.forEach { durability.startedMergeBegins.add(it) }
                saved.third.forEach { durability.releasedMergeEnds.add(it) }
            }
        }
    }
}
